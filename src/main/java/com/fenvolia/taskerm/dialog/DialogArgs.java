/*
 * Carries the context and the string resource ids of a dialog's title and text;
 * DialogProgress.create reads all three to build its dialog.
 */
package com.fenvolia.taskerm.dialog;

import android.content.Context;

public final class DialogArgs {
    private final Context context;
    private final int titleResId;
    private final int textResId;

    public DialogArgs(Context context, int titleResId, int textResId) {
        this.context = context;
        this.titleResId = titleResId;
        this.textResId = textResId;
    }

    public Context getContext() {
        return this.context;
    }

    public int getTitleResId() {
        return this.titleResId;
    }

    public int getTextResId() {
        return this.textResId;
    }
}
