/*
 * Shows a titled AlertDialog listing the item array, optionally with an icon before each row, and
 * reports the tapped row to a Handler. Callers chain create, a with method and build, then call
 * show; build returns the same object. Each show call makes a new adapter and dialog.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A titled list to pick one item from. The pick is sent to the handler as message 1 with the
 * item's "text" and "index" in its data; cancelling sends nothing.
 */
public class ListDialog {
    private final Handler handler;
    private final int titleId;
    /**
     * Starts empty so show works before any with call; withItemArray stores the caller's array
     * itself.
     */
    private String[] items = new String[0];
    /**
     * Null gives text-only rows; when set it is indexed by row position, so it needs an entry for
     * every item.
     */
    private Drawable[] icons;

    private ListDialog(Handler handler, int titleId) {
        this.handler = handler;
        this.titleId = titleId;
    }

    public static ListDialog create(Activity activity, Handler handler, int titleId) {
        return new ListDialog(handler, titleId);
    }

    public ListDialog withItemArray(String[] items) {
        this.items = items;
        return this;
    }

    public ListDialog withItems(List<String> items) {
        return withItemArray(CommonUtil.toArray(items));
    }

    /** Each item shows the drawable of the same index before its text. */
    public ListDialog withIconItems(Resources res, List<String> items, List<Integer> iconIds) {
        withItems(items);
        // Drawables are loaded once, here, with no theme, in the order of iconIds.
        icons = new Drawable[iconIds.size()];
        for (int i = 0; i < icons.length; i++)
            icons[i] = res.getDrawable(iconIds.get(i), null);
        return this;
    }

    public ListDialog build() {
        return this;
    }

    public AlertDialog show(Activity activity) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                if (icons != null)
                    tv.setCompoundDrawablesWithIntrinsicBounds(icons[position], null, null, null);
                return tv;
            }
        };

        return new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setAdapter(adapter, (d, which) -> {
                    // which is the tapped row's position, so it indexes items directly; the
                    // handler gets the message on its own thread.
                    Message msg = handler.obtainMessage(1);
                    Bundle data = new Bundle();
                    data.putString("text", items[which]);
                    data.putInt("index", which);
                    msg.setData(data);
                    handler.sendMessage(msg);
                })
                .show();
    }
}
