package net.ixletro.android.taskerm;

import android.content.Context;
import android.view.Menu;

/**
 * Option menu items the editors share.
 */
public class MenuUtil {
    /** "Edit" with the name of what is edited, such as the state's type. */
    public static void addEditItem(Context context, int id, int whatRes, Menu menu) {
        menu.add(0, id, 0, ResourceUtil.getString(context, R.string.f_ml_edit, ResourceUtil.getString(context, whatRes)));
    }

    public static void addDetailedHelpItem(Context context, int id, Menu menu) {
        menu.add(0, id, 0, R.string.ml_detailed_help);
    }
}
