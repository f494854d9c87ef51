package net.ixletro.android.taskerm;

/**
 * An item holding a list of typed args (events, states, actions).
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

	BundleArg getBundleArg(int index);
	default ActionArgs getActionArgs(int index) { return (ActionArgs) getArg(index); }
}
