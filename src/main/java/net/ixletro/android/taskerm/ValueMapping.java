package net.ixletro.android.taskerm;

/**
 * The sound modes of action 64's arg 2. Before action version 7 the values were stored in
 * another order: 0 normal, 1 vibrate, 2 off.
 */
public enum ValueMapping {
    Off, Vibrate, Normal, Priority;

    private static final ValueMapping[] OLD = { Normal, Vibrate, Off };

    public static ValueMapping fromOldValue(int value) {
        return value >= 0 && value < OLD.length ? OLD[value] : Normal;
    }
}
