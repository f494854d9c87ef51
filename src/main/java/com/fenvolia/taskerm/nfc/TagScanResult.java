package com.fenvolia.taskerm.nfc;

/**
 * The end of a tag scan: the tag read, or null when the scan ended without one.
 */
public final class TagScanResult {
    private final NFCTagTasker tag;

    public TagScanResult(NFCTagTasker tag) {
        this.tag = tag;
    }

    public NFCTagTasker getTag() {
        return this.tag;
    }
}
