package net.ixletro.android.taskerm;

import java.util.Collections;
import java.util.List;

/**
 * A reference to what owns an entry (a profile or task): its kind, the value that names it (a
 * task's name, a plugin's package) and the label shown for it.
 */
public class OwnerRef {
    public enum Sort { Alpha }

    public static final int KIND_TASK = -2;

    public final int kind;
    public final String value;
    public final String label;

    public OwnerRef(int kind, String value, String label) {
        this.kind = kind;
        this.value = value;
        this.label = label;
    }

    /** Alpha orders by label, ignoring case. */
    public static void sort(List<OwnerRef> refs, Sort sort) {
        Collections.sort(refs, (a, b) -> a.label.compareToIgnoreCase(b.label));
    }
}
