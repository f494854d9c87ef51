/*
 * Bundles an activity, a request code and a set of permissions so the same set can be checked
 * first and then asked for.
 */
package com.fenvolia.taskerm.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Runtime permissions an activity asks for under one request code.
 */
public final class PermissionRequest {
    private final Activity activity;
    private final int requestCode;
    private final String[] permissions;

    public PermissionRequest(Activity activity, int requestCode, String... permissions) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * True only when every permission is already granted, and an empty set counts as granted.
     */
    public boolean isGranted() {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The user's answer reaches the activity's onRequestPermissionsResult under this request code.
     */
    public void request() {
        activity.requestPermissions(permissions, requestCode);
    }
}
