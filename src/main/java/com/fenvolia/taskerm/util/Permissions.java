/*
 * Checks READ_PHONE_STATE and, from an activity, asks the user for it, giving the answer as an
 * RxJava Single. The pending answer lives in one static subject shared by every instance, so the
 * static onRequestPermissionsResult can complete it.
 */
package com.fenvolia.taskerm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

/**
 * Checks and asks for the app's runtime permissions. An activity's answer comes back through
 * onRequestPermissionsResult, which MyActivity forwards here.
 */
public final class Permissions {
    private static final int REQUEST_PHONE_STATE = 7001;
    /**
     * Set by requestPhoneState and cleared when the matching answer arrives, while a newer request
     * replaces it.
     */
    private static SingleSubject<SimpleResult> pendingPhoneState = null;

    private final Context context;

    private Permissions(Context context) {
        this.context = context;
    }

    public static Permissions of(Context context) {
        return new Permissions(context);
    }

    public boolean hasPhoneState() {
        return this.context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Succeeds at once when granted; otherwise an activity asks the user and the answer decides.
     */
    public Single<SimpleResult> requestPhoneState() {
        if (hasPhoneState())
            return Single.just(new SimpleResultSuccess());
        if (!(this.context instanceof Activity))
            return Single.just(Results.error("Can only ask for Phone State permission from a screen"));
        pendingPhoneState = SingleSubject.create();
        // Held locally so the caller gets this subject even if the field is cleared or replaced
        // first.
        SingleSubject<SimpleResult> pending = pendingPhoneState;
        ((Activity) this.context).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        return pending;
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        SingleSubject<SimpleResult> pending = pendingPhoneState;
        if (requestCode != REQUEST_PHONE_STATE || pending == null)
            return;
        // Cleared before completing, so a subscriber that asks again starts a fresh request.
        pendingPhoneState = null;
        // One permission was asked, so the first entry decides, and an empty array, as from a
        // cancelled dialog, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pending.onSuccess(granted ? new SimpleResultSuccess() : Results.error("Phone State permission refused"));
    }
}
