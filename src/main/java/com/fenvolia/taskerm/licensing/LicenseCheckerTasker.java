package com.fenvolia.taskerm.licensing;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;

import net.ixletro.android.taskerm.CommonUtil;
import net.ixletro.android.taskerm.TaskerConstants;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import com.fenvolia.taskerm.util.ResultErrorMessage;
import com.fenvolia.taskerm.util.ResultPayload;
import com.fenvolia.taskerm.util.Results;
import com.fenvolia.taskerm.util.SimpleResult;

/**
 * Asks the licensing library's checker and turns its answer into a LicenseStatus.
 */
public final class LicenseCheckerTasker {
    private final Context context;

    public LicenseCheckerTasker(Context context) {
        this.context = context;
    }

    /**
     * The answer keeps the library's error, if any. No answer is cached, so every call asks the
     * checker; the flag is unused.
     */
    public Single<ResultPayload<LicenseStatus, ResultErrorMessage>> checkLicense(boolean cached) {
        SingleSubject<ResultPayload<LicenseResponse, ResultErrorMessage>> publisher = SingleSubject.create();
        new LicenseChecker(this.context).checkAccess(new LicenseCallback(publisher));
        return publisher.map(response -> {
            // A licensed answer is recorded: the licence screen and Main read it as validated.
            if (response.isSuccess())
                CommonUtil.getPrefs(this.context).edit().putBoolean(TaskerConstants.Common.LICENCE, true).commit();
            return new ResultPayload<>(response.isSuccess(),
                response.isSuccess() ? LicenseStatus.Licensed : LicenseStatus.NotLicensed, response.getError());
        });
    }

    /**
     * Releasing a key is not supported by this version.
     */
    public Single<SimpleResult> getUnsupportedVersionResult() {
        return Single.just(Results.error("Releasing a key is not supported in this version"));
    }
}
