package net.ixletro.android.taskerm;

import android.os.Build;

/**
 * Whether notifications can be read through a notification listener rather than accessibility.
 */
public class NotificationAccess
{
	public static boolean isAvailable() { return CommonUtil.getSdkInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2; }
}
