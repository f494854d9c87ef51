package net.ixletro.android.taskerm;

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

	public ActionMatch(FeatureStateKind kind, String label, boolean matched, Object target)
	{
		this.kind = kind;
		this.label = label;
		this.matched = matched;
		this.target = target;
	}

	public FeatureStateKind getKind() { return kind; }
	public String getLabel() { return label; }
	public boolean isMatched() { return matched; }
	public Object getTarget() { return target; }
}
