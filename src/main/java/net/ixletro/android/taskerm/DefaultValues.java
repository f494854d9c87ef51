package net.ixletro.android.taskerm;

/**
 * The values that old action layouts give to string args they did not store.
 */
public final class DefaultValues {
    public static String defaultEmpty() { return ""; }
    public static String defaultLabel() { return ""; }
    public static String defaultName() { return ""; }
    public static String defaultText() { return ""; }
}
