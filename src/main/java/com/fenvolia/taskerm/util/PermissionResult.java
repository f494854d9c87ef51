package com.fenvolia.taskerm.util;

/**
 * The user's answer to a PermissionRequest, as onRequestPermissionsResult gives it.
 */
public final class PermissionResult {
    private final int[] grantResults;

    public PermissionResult(int[] grantResults) {
        this.grantResults = grantResults;
    }
}
