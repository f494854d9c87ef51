package net.ixletro.android.taskerm;

/**
 * The definition of a state: code, name, category, the broadcast actions on which it may begin and
 * end (null when it is checked otherwise), its key, and its args in groups of five (type, label,
 * arg name, privacy, and 1 when the arg shows in the state's short description).
 */
public class StateSpec extends FeatureStateWriter
{
	private final String startAction, endAction;

	public StateSpec(int code, int nameRes, int category, String startAction, String endAction, String key, Object... args)
	{
		super(code, nameRes, category, key, 5, args);
		this.startAction = startAction;
		this.endAction = endAction;
	}

	/**
	 * The broadcast action on which the state may begin.
	 */
	public String getStartAction() { return startAction; }

	/**
	 * The broadcast action on which the state may end.
	 */
	public String getEndAction() { return endAction; }

	public int getArgInDescription(int index) { return argDefs.getInt(index, 4); }

	/**
	 * A bundle arg holds a plugin's configuration; a new special param starts unset, which the
	 * editor shows as Any.
	 */
	@Override
	protected Argument newArg(int index, ParamReader state)
	{
		if (state == null && StateSpecs.isSpecialParam(code, index)) return new IntArg();
		return getArgType(index) == 5 ? new PluginArg(state) : super.newArg(index, state);
	}
}
