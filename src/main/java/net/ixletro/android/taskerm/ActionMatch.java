package net.ixletro.android.taskerm;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of a feature search: its kind, the label shown, whether the label itself matched,
 * and the thing found.
 */
public class ActionMatch
{
	public enum FeatureStateKind { FeatureEvent, FeatureEventPlugin, FeatureState, FeatureStatePlugin, UserAction, UserActionParam }

	private final FeatureStateKind kind;
	private final String label;
	private final boolean matched;
	private final Object target;
	private final List<ActionMatch> children = new ArrayList<ActionMatch>();
	/**
	 * Shown highlighted: the search matched the kind's own label.
	 */
	public boolean highlighted = false;

	public ActionMatch(FeatureStateKind kind, String label, boolean matched, Object target)
	{
		this.kind = kind;
		this.label = label;
		this.matched = matched;
		this.target = target;
	}

	public String getLabel() { return label; }

	public void addChild(ActionMatch child) { children.add(child); }
	public void addChildren(List<ActionMatch> list) { children.addAll(list); }

	/**
	 * The word a search matches to find every item of the kind: "Action" for actions and their
	 * params, else the kind's name.
	 */
	public static String getLabel(Resources res, FeatureStateKind kind)
	{
		boolean action = kind == FeatureStateKind.UserAction || kind == FeatureStateKind.UserActionParam;
		return action ? ResourceUtil.getString(res, R.string.word_action) : kind.name();
	}
}
