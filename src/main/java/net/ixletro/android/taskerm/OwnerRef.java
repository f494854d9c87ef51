package net.ixletro.android.taskerm;

/**
 * A reference to what owns an entry (a profile or task).
 */
public class OwnerRef {
    public enum Sort { Alpha }
}
