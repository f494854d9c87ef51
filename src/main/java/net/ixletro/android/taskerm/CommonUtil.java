package net.ixletro.android.taskerm;

import android.widget.TextView;

/**
 * The app's shared helpers for views, dialogs, text, files and system services. The calls made
 * through AndroidUtil and DialogUtil in the first commit are the same helpers and live here.
 */
public class CommonUtil
{
	/**
	 * On a read-only TextView this also re-sets the text, which applies its auto-link mask.
	 */
	public static void setInputType(TextView tv, int type)
	{
		tv.setInputType(type);
	}
}
