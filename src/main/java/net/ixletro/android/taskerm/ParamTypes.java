package net.ixletro.android.taskerm;

/**
 * Param kinds: whether a value is private to the user (phone numbers, accounts) or public.
 */
public class ParamTypes
{
	public enum ParamKind { Unset, Public, Private }
}
