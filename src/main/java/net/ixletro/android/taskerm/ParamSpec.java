package net.ixletro.android.taskerm;

/**
 * Whether an arg is shown in summaries. Unset defers to the action catalogue.
 */
public final class ParamSpec {
    public enum ParamKind { Unset, Private }
}
