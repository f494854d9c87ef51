package net.ixletro.android.taskerm;

/**
 * A stored item with a kind, an optional condition and a plugin flag.
 */
public interface ActionTyped
{
	int getKind();

	/**
	 * True for plugin codes.
	 */
	boolean isPlugin();

	Condition getCondition();
	default boolean hasCondition() { return getCondition() != null; }

	/**
	 * The catalogue name of the item's code; null where the item has none.
	 */
	default String getCodeName() { return null; }

	ParamReader serialize(int version);
}
