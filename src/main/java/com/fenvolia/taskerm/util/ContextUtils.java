package com.fenvolia.taskerm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class ContextUtils {
    /**
     * Outside an activity the new screen gets a task of its own, as Android requires.
     */
    public static void startActivity(Context context, IntentBuilder builder) {
        Intent intent = builder.build();
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
