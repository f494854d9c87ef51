package net.ixletro.android.taskerm;

/**
 * Old built-in icon names ("hd_" prefix) and their current names ("mw_" prefix).
 */
public final class ArgMapping {
    static final String OLD_PREFIX = "hd_";

    public static boolean isOld(String name) {
        return name != null && name.startsWith(OLD_PREFIX);
    }

    public static String convert(String name) {
        return isOld(name) ? "mw_" + name.substring(OLD_PREFIX.length()) : name;
    }
}
