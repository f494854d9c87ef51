/*
 * Immutable holder for one request code, handed to the selected action's delegate through
 * passArgs.
 */
package com.fenvolia.taskerm.helper.edit;

public final class ActionArgs {

    private final int requestCode;

    public final int getRequestCode() {
        return this.requestCode;
    }

    public ActionArgs(int requestCode) {
        this.requestCode = requestCode;
    }
}
