package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebView;

/**
 * Shows a help page (an HTML url) in a dialog.
 */
public class HTMLView {
    public enum Style { Inform }

    /** A titleRes of -1 shows no title. Inform pages have only a close button. */
    public static AlertDialog show(Activity activity, String url, int titleRes, Style style) {
        WebView view = new WebView(activity);
        view.loadUrl(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view).setPositiveButton(android.R.string.ok, null);
        if (titleRes != -1)
            builder.setTitle(titleRes);
        return builder.show();
    }
}
