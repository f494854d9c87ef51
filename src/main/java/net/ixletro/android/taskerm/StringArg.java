package net.ixletro.android.taskerm;

/**
 * A text arg, never null.
 */
public class StringArg extends Argument
{
	private String value;

	public StringArg() { this(""); }

	public StringArg(String value) { setValue(value); }

	/**
	 * A secure arg's kind is private. A null state gives "".
	 */
	public StringArg(ParamReader state, boolean secure)
	{
		this(state == null ? null : state.getString("val"));
		if (secure) setParamKind(ParamTypes.ParamKind.Private);
	}

	public String getValue() { return value; }
	public void setValue(String value) { this.value = (value == null) ? "" : value; }
	public boolean hasValue() { return value.length() > 0; }

	public void replace(String target, String replacement) { value = value.replace(target, replacement); }

	/**
	 * Version 2: TaskerState takes a code 7 cell list stored below it as an old one.
	 */
	@Override
	public ParamReader serialize(int version)
	{
		ParamReader state = new ParamReader("Str", 2);
		if (hasValue()) state.putString("val", value);
		return state;
	}
}
