package net.ixletro.android.taskerm;

/**
 * An item holding a list of typed args (events, states, actions). getBundleArg and getRawArg are
 * one call: implementers write one of them.
 */
public interface ArgHolder
{
	int getArgCount();
	int getArgType(int index);
	Argument getArg(int index);
	IntArg getIntArg(int index);
	BoolArg getBoolArg(int index);
	StringArg getStringArg(int index);
	void setIntArg(int index, int value);
	void setStringArg(int index, String value);

	default BundleArg getBundleArg(int index) { return getRawArg(index); }
	default BundleArg getRawArg(int index) { return getBundleArg(index); }
	default TypedArg getTypedArg(int index) { return getArg(index); }
	default ActionArgs getActionArgs(int index) { return (ActionArgs) getArg(index); }
}
