package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * The icon picker: offers the app's own icons, and a tap returns the chosen one as an icon arg
 * (getResultIcon). The caller's flags name the kinds of image it takes; the app's own icons are
 * taken by every caller, so they are all this picker offers.
 */
public class ImageSelect extends MyActivity implements View.OnClickListener {
    private static final String EXTRA_FLAGS = "flags";
    private static final String EXTRA_ICON = "icon";

    private static final int[] OWN_ICONS = {R.drawable.cust_circle, R.drawable.cust_square, R.drawable.cust_ring};

    public static Intent createIntent(Context context, int flags) {
        return new Intent(context, ImageSelect.class).putExtra(EXTRA_FLAGS, flags);
    }

    /** The picked icon; null when the result holds none. */
    public static ActionArgs getResultIcon(Intent intent) {
        Bundle b = intent == null ? null : intent.getBundleExtra(EXTRA_ICON);
        return b == null ? null : new ActionArgs(new ParamReader(b));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout row = new LinearLayout(this);
        for (int id : OWN_ICONS) {
            ImageButton b = new ImageButton(this);
            b.setImageResource(id);
            b.setTag(getResources().getResourceEntryName(id));
            b.setOnClickListener(this);
            row.addView(b);
        }
        setContentView(row);
    }

    @Override
    public void onClick(View v) {
        ActionArgs icon = new ActionArgs(null, (String) v.getTag());
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_ICON, icon.serialize(0).toBundle()));
        finish();
    }
}
