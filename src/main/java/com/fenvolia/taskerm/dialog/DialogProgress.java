/*
 * Wraps an Android ProgressDialog that create builds from DialogArgs and shows at once, so callers
 * keep only the wrapper and later dismiss it; EditHelper.runWithProgress does this on the UI
 * thread once its background work ends.
 */
package com.fenvolia.taskerm.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A shown, uncancellable progress dialog; dismiss may be called from any thread.
 */
public final class DialogProgress {
    private final ProgressDialog dialog;

    private DialogProgress(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public static DialogProgress create(DialogArgs args) {
        Context context = args.getContext();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(args.getTitleResId());
        dialog.setMessage(context.getString(args.getTextResId()));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return new DialogProgress(dialog);
    }

    public void dismiss() {
        this.dialog.dismiss();
    }
}
