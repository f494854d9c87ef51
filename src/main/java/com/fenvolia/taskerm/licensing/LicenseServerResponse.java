package com.fenvolia.taskerm.licensing;

/**
 * The licence server's reason code (the library's policy codes: 0x0231 is "not licensed").
 */
public final class LicenseServerResponse implements LicenseResponse {
    private final int reason;

    public LicenseServerResponse(int reason) {
        this.reason = reason;
    }

    public String getMessage() {
        return this.reason == 0x0231 ? "Not licensed" : "Licence server response " + this.reason;
    }
}
