package net.ixletro.android.taskerm;

import android.content.Intent;
import android.net.Uri;

public class TaskerIntent {
    /**
     * Opens this app's page in the store app, or on the store's web site.
     */
    public static Intent getBuyIntent(boolean market) {
        String page = (market ? "market://details?id=" : "https://play.google.com/store/apps/details?id=") + "net.ixletro.android.taskerm";
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page));
    }
}
