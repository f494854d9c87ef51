package com.fenvolia.taskerm.util;

import android.content.pm.PackageManager;

/**
 * The user's answer to a PermissionRequest, as onRequestPermissionsResult gives it.
 */
public final class PermissionResult {
    private final int[] grantResults;

    public PermissionResult(int[] grantResults) {
        this.grantResults = grantResults;
    }

    /**
     * True when every permission asked for was granted; an empty answer (a cancelled request)
     * grants nothing.
     */
    public boolean isGranted() {
        if (this.grantResults.length == 0)
            return false;
        for (int result : this.grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
