package net.ixletro.android.taskerm;

import android.content.Context;
import android.os.Bundle;

/**
 * One test of a condition: a left side, an operator and a right side, both sides text that may
 * hold variables.
 */
public class ConditionItem
{
	private final PatternMatch.Operator op;
	final String lhs, rhs;

	public ConditionItem(PatternMatch.Operator op, String lhs, String rhs)
	{
		this.op = op;
		this.lhs = lhs == null ? "" : lhs;
		this.rhs = rhs == null ? "" : rhs;
	}

	/**
	 * Reads "op" (operator ordinal), "lhs" and "rhs"; an unknown operator reads as the first.
	 */
	public ConditionItem(ParamReader state)
	{
		this(operatorAt(state.getInt("op")), state.getString("lhs"), state.getString("rhs"));
	}

	private static PatternMatch.Operator operatorAt(int index)
	{
		PatternMatch.Operator[] ops = PatternMatch.Operator.values();
		return (index >= 0 && index < ops.length) ? ops[index] : ops[0];
	}

	public PatternMatch.Operator getOperator() { return op; }

	public void write(ParamReader state)
	{
		state.putInt("op", op.ordinal());
		state.putString("lhs", lhs);
		state.putString("rhs", rhs);
	}

	/**
	 * Variables are taken from locals first, then, with useGlobals, from the stored variables; a
	 * variable found in neither stays as written.
	 */
	public boolean evaluate(Context context, boolean useGlobals, Bundle locals)
	{
		return op.apply(expand(context, useGlobals, locals, lhs), expand(context, useGlobals, locals, rhs));
	}

	private static String expand(Context context, boolean useGlobals, Bundle locals, String text)
	{
		text = TextUtil.replaceVariables(context, text, locals);
		return useGlobals ? VarUtil.expand(context, text) : text;
	}

	public String describe() { return lhs + " " + op.getSymbol() + " " + rhs; }

	public boolean matchesFeature(FeatureHost host) { return host.matches(lhs) || host.matches(rhs); }
}
