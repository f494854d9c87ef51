package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests of a condition, all of which must pass, and their stored form: one child set per
 * test, under "c0", "c1", ...
 */
public class ConditionData
{
	private final List<ConditionItem> items = new ArrayList<ConditionItem>();

	/**
	 * No tests yet.
	 */
	public ConditionData() { }

	public ConditionData(ConditionItem item) { items.add(item); }

	public ConditionData(ParamReader state)
	{
		for (int i = 0; state.hasKey("c" + i); i++)
			items.add(new ConditionItem(state.readArg("c" + i)));
	}

	public List<ConditionItem> getItems() { return items; }

	public ParamReader toParams(int version)
	{
		ParamReader state = new ParamReader("Condition", 1);
		for (int i = 0; i < items.size(); i++) {
			ParamReader child = new ParamReader("ConditionItem", 1);
			items.get(i).write(child);
			state.putParams("c" + i, child);
		}
		return state;
	}
}
