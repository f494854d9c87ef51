package com.fenvolia.taskerm.input;

/**
 * Matches a button press against a wanted minimum press time in milliseconds.
 */
public class ButtonMatcher
{
	/**
	 * True when the observed time is at least the wanted one; false when either is not a number.
	 */
	public static boolean matches(String observedMillis, String wantedMillis)
	{
		try { return Long.parseLong(observedMillis.trim()) >= Long.parseLong(wantedMillis.trim()); }
		catch (RuntimeException e) { return false; }
	}
}
