package com.fenvolia.taskerm.util;

import android.app.Activity;
import android.content.Context;

import net.ixletro.android.taskerm.CommonUtil;
import net.ixletro.android.taskerm.Logger;

/**
 * What a screen does with an error it can't go on after: log it, show its message, and close the
 * screen.
 */
public final class ExceptionUtil {
    private static final String TAG = "ExceptionUtil";

    public static void handle(Throwable e, Context context) {
        Logger.error(TAG, context.getClass().getSimpleName(), e);
        CommonUtil.showText(context, String.valueOf(e.getMessage()));
        if (context instanceof Activity)
            ((Activity) context).finish();
    }
}
