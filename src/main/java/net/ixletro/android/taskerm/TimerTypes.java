package net.ixletro.android.taskerm;

import android.content.res.Resources;

public class TimerTypes
{
	/**
	 * The names of the timer event types, in MatchOptions.Choice order.
	 */
	public static String[] getNames(Resources res) { return ResourceUtil.getStringArray(res, R.array.timer_types); }
}
