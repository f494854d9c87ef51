/*
 * Keeps an ordered list of text items. In its state the items are stored as keys i0, i1 and so on.
 * They are read back in that order until the first missing index.
 */
package net.ixletro.android.taskerm;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of text items.
 */
public class ListArg extends Argument {
    private final List<String> items = new ArrayList<String>();

    public ListArg() { }

    public ListArg(ParamReader state) {
        // Reading stops at the first gap, so items after a missing key are dropped; a null state
        // gives an empty list.
        for (int i = 0; state != null && state.hasKey("i" + i); i++)
            items.add(state.getString("i" + i));
    }

    /**
     * The items, comma separated.
     */
    public String getDisplay(Resources r) { return TextUtils.join(", ", items); }

    @Override
    public ParamReader serialize(int version) {
        ParamReader state = new ParamReader("List", 1);
        for (int i = 0; i < items.size(); i++)
            state.putString("i" + i, items.get(i));
        return state;
    }
}
