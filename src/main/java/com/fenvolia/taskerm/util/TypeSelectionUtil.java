package com.fenvolia.taskerm.util;

import android.app.Activity;

import net.ixletro.android.taskerm.CommonUtil;
import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.StateSpecs;

/**
 * What follows the choice of a state type in an editor.
 */
public final class TypeSelectionUtil {
    /** Warns when the chosen built-in state can't work on this device. */
    public static void onTypeSelected(Activity activity, int code) {
        StateSpecs.computeUnavailable(activity, false);

        if (!StateSpecs.isPluginState(code) && !StateSpecs.isStateAvailable(code))
            CommonUtil.showNotice(activity, R.string.f_state_unavailable, StateSpecs.getStateName(code));
    }
}
