package net.ixletro.android.taskerm;

import android.app.ActionBar;
import android.app.Activity;

public class ActivitySetup {
    /**
     * Shows the action bar's up arrow when asked; the screen handles android.R.id.home.
     */
    public static void init(Activity activity, boolean homeAsUp) {
        ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }
}
