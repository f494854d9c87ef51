package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * A number arg: unset, a value, or a variable name standing for the value.
 */
public class IntArg extends Argument
{
	private int value = 0;
	private String variable = null;
	private boolean set = false;

	public IntArg() { }

	public IntArg(int value) { setValue(value); }

	/**
	 * A null or empty state gives an unset arg.
	 */
	public IntArg(ParamReader state)
	{
		if (state == null) return;
		if (state.hasKey("var")) setVariable(state.getString("var"));
		else if (state.hasKey("val")) setValue(state.getInt("val"));
	}

	public int getValue() { return value; }
	@Override
	public int getIntValue() { return getValue(); }

	public void setValue(int value)
	{
		this.value = value;
		variable = null;
		set = true;
	}

	public void setVariable(String variable)
	{
		this.variable = variable;
		set = true;
	}

	public boolean hasVariable() { return variable != null; }
	public String getVariable() { return variable; }
	public boolean isSet() { return set; }

	/**
	 * The variable name, else the value, else "" when unset.
	 */
	public String getDisplay() { return hasVariable() ? variable : (set ? String.valueOf(value) : ""); }

	/**
	 * The value, or the variable's value from locals or else the stored variables; the plain value
	 * when that is not a number.
	 */
	public long resolveLong(Context context, Bundle locals)
	{
		if (!hasVariable()) return value;
		String text = (locals != null && locals.containsKey(variable)) ? locals.getString(variable) : VarUtil.expand(context, variable);
		try { return Long.parseLong(text.trim()); }
		catch (Exception e) { return value; }
	}

	@Override
	public ParamReader serialize(int version)
	{
		ParamReader state = new ParamReader("Int", 1);
		if (hasVariable()) state.putString("var", variable);
		else if (set) state.putInt("val", value);
		return state;
	}
}
