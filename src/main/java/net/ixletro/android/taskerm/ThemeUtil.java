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
}
