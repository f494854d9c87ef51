package net.ixletro.android.taskerm;

/**
 * An arg value that stores itself as a ParamReader.
 */
public interface TypedArg
{
	ParamReader serialize(int version);
}
