package com.fenvolia.taskerm.nfc;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A read NFC tag: its ID and the first record of its NDEF message.
 */
public final class NFCTagTasker {
    private final byte[] id;
    private final NdefRecord record;

    private NFCTagTasker(byte[] id, NdefRecord record) {
        this.id = id;
        this.record = record;
    }

    /**
     * The tag a discovery intent carries, or null when it carries none.
     */
    public static NFCTagTasker fromIntent(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (id == null && tag != null)
            id = tag.getId();
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefRecord record = null;
        if (messages != null && messages.length > 0 && ((NdefMessage) messages[0]).getRecords().length > 0)
            record = ((NdefMessage) messages[0]).getRecords()[0];
        return id == null && record == null ? null : new NFCTagTasker(id, record);
    }

    /**
     * The ID as upper-case hex, null when the tag gave none.
     */
    public String getIdString() {
        if (this.id == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : this.id)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * The payload as text: a text record without its language prefix, a URI record as its URI,
     * any other record as UTF-8; null when the tag has no NDEF record.
     */
    public String getPayload() {
        if (this.record == null)
            return null;
        byte[] payload = this.record.getPayload();
        if (this.record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(this.record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Status byte: bit 7 UTF-16, bits 0-5 the length of the language code that follows.
            int start = 1 + (payload[0] & 0x3f);
            return new String(payload, start, payload.length - start, (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        Uri uri = this.record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(this.record.getType(), NdefRecord.RTD_URI) ? this.record.toUri() : null;
        if (uri != null)
            return uri.toString();
        return new String(payload, StandardCharsets.UTF_8);
    }
}
