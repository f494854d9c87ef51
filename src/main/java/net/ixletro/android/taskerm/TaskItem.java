package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

/**
 * The base of events and states: the context type slot, a custom name, inversion, and the
 * matched, flagged and invalid marks. There is no instance getName() here, since TaskerEvent has a
 * static getName().
 */
public abstract class TaskItem implements ArgHolder, ActionTyped, Comparable
{
	private final int contextType;
	private String customName = null;
	private boolean inverted = false;

	protected boolean matched = false;
	protected boolean flagged = false;
	protected boolean invalid = false;

	protected TaskItem(int contextType) { this.contextType = contextType; }

	public String getCustomName() { return customName; }
	public void setCustomName(String name) { customName = (name == null || name.length() == 0) ? null : name; }
	public boolean hasCustomName() { return customName != null; }

	public boolean isInverted() { return inverted; }
	public void setInverted(boolean inverted) { this.inverted = inverted; }

	public boolean isMatched() { return matched; }
	public boolean isInvalid() { return invalid; }
	public void setInvalid(boolean invalid) { this.invalid = invalid; }

	/**
	 * Reads the fields of this base: name "nme" and inverted "pin".
	 */
	protected void readState(ParamReader state)
	{
		setCustomName(state.getString("nme"));
		inverted = state.getBooleanOr("pin", false);
	}

	/**
	 * Writes only the fields that differ from the defaults.
	 */
	protected void writeState(ParamReader state, int version)
	{
		if (customName != null) state.putString("nme", customName);
		if (inverted) state.putBoolean("pin", true);
	}

	public abstract TaskItem copy();

	public abstract String describe(Context context);

	public boolean isRepeatable() { return true; }

	public abstract void resolve(PackageManager pm, ResolveContext context);

	public abstract HashMap<String, List<String>> getRequiredPermissions(Context context, HashMap<String, List<String>> result);
}
