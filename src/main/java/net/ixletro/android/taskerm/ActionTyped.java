package net.ixletro.android.taskerm;

/**
 * A stored item with a kind, an optional condition and a plugin flag. Each group of defaults below
 * is one call under the names the callers use: implementers write one name of each group.
 */
public interface ActionTyped
{
	default int getKind() { return getItemType(); }
	default int getItemType() { return getKind(); }

	/**
	 * True for plugin codes.
	 */
	default boolean isPlugin() { return isScene(); }
	default boolean isScene() { return isKnownCode(); }
	default boolean isKnownCode() { return isPlugin(); }

	default Condition getCondition() { return getExtraInfo(); }
	default Condition getExtraInfo() { return getCondition(); }
	default boolean hasCondition() { return getCondition() != null; }

	/**
	 * The catalogue name of the item's code; null where the item has none.
	 */
	default String getCodeName() { return null; }

	default ParamReader toState(int version) { return toParams(version); }
	default ParamReader toParams(int version) { return serialize(version); }
	default ParamReader serialize(int version) { return toState(version); }
	default ParamReader pack(int version) { return toState(version); }
}
