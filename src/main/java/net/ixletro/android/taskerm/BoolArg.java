/*
 * A checkbox argument that keeps its boolean and whether it was ever given one; every setter and
 * the boolean and int constructors go through setValue, which marks it set. serialize writes "val"
 * only when set, and the ParamReader constructor reads it only when present, so an unset arg stays
 * unset after a save and reload.
 */
package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * A checkbox arg. Only the no-arg constructor leaves it unset.
 */
public class BoolArg extends Argument
{
	private boolean value = false;
	private boolean set = false;

	public BoolArg() { }

	public BoolArg(boolean value) { setValue(value); }

	/**
	 * Non-zero is true.
	 */
	public BoolArg(int value) { setIntValue(value); }

	public BoolArg(ParamReader state)
	{
		if (state != null && state.hasKey("val")) setValue(state.getBooleanOr("val", false));
	}

	public boolean getValue() { return value; }
	/**
	 * Gives 1 for true and 0 for false, while setIntValue treats any non-zero, such as -1, as
	 * true.
	 */
	@Override
	public int getIntValue() { return value ? 1 : 0; }

	public void setValue(boolean value)
	{
		this.value = value;
		set = true;
	}
	public void setIntValue(int value) { setValue(value != 0); }

	public boolean isSet() { return set; }

	/**
	 * The value as its choices_bool_value entry.
	 */
	public String getDisplayString(Resources res) { return ResourceUtil.getStringArray(res, R.array.choices_bool_value)[value ? 1 : 0]; }

	@Override
	public ParamReader serialize(int version)
	{
		ParamReader state = new ParamReader("Bool", 1);
		if (set) state.putBoolean("val", value);
		return state;
	}
}
