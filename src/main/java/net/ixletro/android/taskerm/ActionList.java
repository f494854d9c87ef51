package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * The items an action holds ("sac", their count, and "sa0", "sa1"... in its stored form) and
 * the list an editor works on.
 */
public class ActionList {
    private static final String COUNT_KEY = "sac", ITEM_KEY = "sa";

    /**
     * Gives the items a new list starts with.
     */
    public interface Loader {
        List<SubAction> loadDefaults(Context context);
    }

    private final Context context;
    private final Loader loader;
    private List<SubAction> list = new ArrayList<SubAction>();

    public ActionList(Context context, Loader loader) {
        this.context = context;
        this.loader = loader;
    }

    public void setList(List<SubAction> list) { this.list = list; }

    /**
     * The loader's items, or none without a loader. They become this list.
     */
    public List<SubAction> createDefaults() {
        List<SubAction> defaults = loader == null ? null : loader.loadDefaults(context);
        list = defaults == null ? new ArrayList<SubAction>() : defaults;
        return list;
    }

    public static boolean hasActions(ParamReader params) {
        return params.hasKey(COUNT_KEY);
    }

    public static void readActions(ParamReader params, List<SubAction> items) {
        int count = params.getInt(COUNT_KEY);
        for (int i = 0; i < count; i++) {
            ParamReader item = params.readArg(ITEM_KEY + i);
            if (item != null)
                items.add(new SubAction(item));
        }
    }

    public static void writeActions(List<SubAction> items, ParamReader params, int flags) {
        params.putInt(COUNT_KEY, items.size());
        for (int i = 0; i < items.size(); i++)
            params.putParams(ITEM_KEY + i, items.get(i).pack(flags));
    }

    /**
     * The matches of the items' actions, or null when none matches.
     */
    public static List<ActionMatch> matchActions(Resources res, FeatureHost host, List<SubAction> items) {
        List<ActionMatch> matches = new ArrayList<ActionMatch>();
        for (SubAction item : items) {
            ActionMatch match = item.hasAction() ? item.getAction().buildMatch(res, host) : null;
            if (match != null)
                matches.add(match);
        }
        return matches.isEmpty() ? null : matches;
    }
}
