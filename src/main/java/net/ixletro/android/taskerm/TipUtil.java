package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

/**
 * Tips: a short text shown in a dialog the first times it applies, counted in the app's
 * preferences.
 */
public class TipUtil {
    private static final String PREF_PREFIX = "tip_";

    public static void showTip(Activity activity, int textRes) {
        showTipDialog(activity, 0, textRes, 1);
    }

    /**
     * Shows tip textRes unless it was already shown times times; id tells apart the counts of
     * one text used for several tips.
     */
    public static void showTipDialog(Activity activity, int id, int textRes, int times) {
        SharedPreferences prefs = CommonUtil.getPrefs(activity);
        String key = PREF_PREFIX + activity.getResources().getResourceEntryName(textRes) + "_" + id;
        int shown = prefs.getInt(key, 0);

        if (shown < times) {
            prefs.edit().putInt(key, shown + 1).apply();
            new AlertDialog.Builder(activity).setMessage(textRes).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
