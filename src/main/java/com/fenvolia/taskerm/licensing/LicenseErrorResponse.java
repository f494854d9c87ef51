package com.fenvolia.taskerm.licensing;

/**
 * The library's application error code; the check may be retried.
 */
public final class LicenseErrorResponse implements LicenseResponse {
    private final int errorCode;

    public LicenseErrorResponse(int errorCode) {
        this.errorCode = errorCode;
    }
}
