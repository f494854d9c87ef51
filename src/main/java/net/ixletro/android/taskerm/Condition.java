package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * The condition an item may carry: the variable value state (165) and an action's "if". It holds
 * when every test of its data holds, so one without tests always holds. Events carry none.
 */
public class Condition
{
	private final ConditionData data;

	public Condition(ConditionData data) { this.data = data; }

	public Condition(ConditionItem item) { this(new ConditionData(item)); }

	public Condition(ParamReader state) { this(new ConditionData(state)); }

	/**
	 * An action stored before version 5 kept a single test flat among its own values; null when
	 * it has none.
	 */
	public static Condition readLegacy(ParamReader action)
	{
		return action.hasKey("lhs") ? new Condition(new ConditionItem(action)) : null;
	}

	public ConditionData getData() { return data; }

	public ParamReader serialize(int version) { return data.toParams(version); }

	/**
	 * Whether every test holds. locals are the variables of the running task; useGlobals lets the
	 * stored variables fill the rest. The match context is the caller's, and source names the
	 * caller in the log.
	 */
	public boolean matches(Context context, boolean useGlobals, MatchContext matchContext, Bundle locals, String source)
	{
		boolean ok = true;
		for (ConditionItem item : data.getItems())
			if (!item.evaluate(context, useGlobals, locals)) {
				ok = false;
				break;
			}
		Logger.debug("Condition", source + ": " + describe(context.getResources()) + ": " + ok);
		return ok;
	}

	public boolean matchesFeature(FeatureHost host)
	{
		for (ConditionItem item : data.getItems())
			if (item.matchesFeature(host)) return true;
		return false;
	}

	/**
	 * The tests as "lhs op rhs", joined by "AND".
	 */
	public String describe(Resources res)
	{
		StringBuilder sb = new StringBuilder();
		for (ConditionItem item : data.getItems()) {
			if (sb.length() > 0) sb.append(" ").append(ResourceUtil.getString(res, R.string.word_and)).append(" ");
			sb.append(item.describe());
		}
		return sb.toString();
	}
}
