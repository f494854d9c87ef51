package net.ixletro.android.taskerm;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtil {
    /**
     * The colour a theme attribute holds; black, logged under tag, when the theme lacks it.
     */
    public static int getColour(Context context, int attrId, String tag) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true))
            return value.data;
        Logger.warn(tag, "no colour attribute " + attrId);
        return Color.BLACK;
    }

    /**
     * The resource id a theme attribute points at, such as an icon; 0 when the theme lacks it.
     */
    public static int getThemeAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }
}
