package net.ixletro.android.taskerm;

/**
 * Whether notifications can be read through a notification listener rather than accessibility.
 */
public class NotificationAccess
{
	public static boolean isAvailable() { return CommonUtil.getSdkInt() >= 18; }
}
