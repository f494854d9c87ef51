package net.ixletro.android.taskerm;

/**
 * What action 109 launches.
 */
public final class AppTarget {
    public enum Kind { App, Launcher }
}
