package net.ixletro.android.taskerm;

/**
 * The param kinds of ParamTypes under another name: ParamSpec.ParamKind is ParamTypes.ParamKind.
 */
public final class ParamSpec extends ParamTypes {
}
