package net.ixletro.android.taskerm;

/**
 * The param kinds under the name TaskAction uses: ParamSpec.ParamKind is ParamTypes.ParamKind.
 */
public final class ParamSpec extends ParamTypes {
}
