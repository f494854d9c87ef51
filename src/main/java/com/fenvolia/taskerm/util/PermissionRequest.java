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

    public Activity getActivity() {
        return this.activity;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public String[] getPermissions() {
        return this.permissions;
    }

    public boolean isGranted() {
        for (String permission : this.permissions)
            if (this.activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    /**
     * Asks the user; the answer comes to the activity's onRequestPermissionsResult.
     */
    public void request() {
        this.activity.requestPermissions(this.permissions, this.requestCode);
    }
}
