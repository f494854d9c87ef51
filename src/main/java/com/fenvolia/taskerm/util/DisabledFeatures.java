package com.fenvolia.taskerm.util;

import java.util.HashSet;
import java.util.Set;

/**
 * The feature flags: events switched off for this build or by the user.
 */
public class DisabledFeatures
{
	private static final DisabledFeatures instance = new DisabledFeatures();

	private final Set<Integer> disabledEventCodes = new HashSet<Integer>();

	public static DisabledFeatures getInstance() { return instance; }

	public synchronized void setEventDisabled(int code, boolean disabled)
	{
		if (disabled) disabledEventCodes.add(code);
		else disabledEventCodes.remove(code);
	}

	public synchronized Set<Integer> getDisabledEventCodes() { return new HashSet<Integer>(disabledEventCodes); }
}
