/*
 * Turns license check callbacks into a single ResultPayload pushed into a SingleSubject, which
 * delivers only the first value and ignores later ones. a(int) publishes a success holding a
 * LicenseServerResponse. a(int, String) publishes a payload flagged false with that response and
 * an error message. b(int) publishes a payload flagged false holding a LicenseErrorResponse and no
 * error message.
 */
package com.fenvolia.taskerm.licensing;

import io.reactivex.subjects.SingleSubject;

import com.fenvolia.taskerm.util.ResultError;
import com.fenvolia.taskerm.util.ResultErrorMessage;
import com.fenvolia.taskerm.util.ResultPayload;
import com.fenvolia.taskerm.util.Results;

final class LicenseCallback implements com.google.android.vending.licensing.e_2 {
    private final SingleSubject<ResultPayload<LicenseResponse, ResultErrorMessage>> publisher;

    public LicenseCallback(SingleSubject<ResultPayload<LicenseResponse, ResultErrorMessage>> publisher) {
        this.publisher = publisher;
    }

    private final LicenseServerResponse createLicenseError(int reason) {
        return new LicenseServerResponse(reason);
    }

    private final LicenseErrorResponse createRetryError(int errorCode) {
        return new LicenseErrorResponse(errorCode);
    }

    @Override
    public void a(int reason) {
        this.publisher.onSuccess(Results.success(createLicenseError(reason)));
    }

    @Override
    public void a(int reason, String message) {
        LicenseServerResponse createLicenseError = createLicenseError(reason);
        // A null message falls back to the message that the LicenseServerResponse builds for the
        // same reason code.
        this.publisher.onSuccess(new ResultPayload(false, createLicenseError, (ResultError) new ResultErrorMessage(message != null ? message : createLicenseError.getMessage())));
    }

    @Override
    public void b(int errorCode) {
        this.publisher.onSuccess(new ResultPayload(false, createRetryError(errorCode), null, 4, null));
    }
}
