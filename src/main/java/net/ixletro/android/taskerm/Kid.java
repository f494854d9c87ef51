package net.ixletro.android.taskerm;

/**
 * Whether this app runs as a generated app (a "kid") rather than as the full editor.
 */
public final class Kid {
    static boolean active = false;

    public static boolean isActive() {
        return active;
    }
}
