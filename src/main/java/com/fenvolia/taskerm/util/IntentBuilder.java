package com.fenvolia.taskerm.util;

import android.content.Context;
import android.content.Intent;

/**
 * Builds an intent for one of the app's components.
 */
public final class IntentBuilder {
    private final Intent intent;

    /**
     * Kotlin default-argument form: bit 4 of defaults leaves the action out.
     */
    public IntentBuilder(Context context, Class<?> component, String action, int defaults, Object marker) {
        this.intent = new Intent(context, component);
        if ((defaults & 4) == 0 && action != null)
            this.intent.setAction(action);
    }

    public IntentBuilder withFlags(int flags) {
        this.intent.addFlags(flags);
        return this;
    }

    public Intent build() {
        return this.intent;
    }
}
