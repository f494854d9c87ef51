package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * The app's own preferences the editors read.
 */
public class Settings
{
	public static final String COMPACT = "compact";

	/**
	 * Compact editors leave out the variable buttons of the rows.
	 */
	public static boolean isCompact(Context context) { return CommonUtil.getPrefs(context).getBoolean(COMPACT, false); }
}
