package net.ixletro.android.taskerm;

/**
 * Quick settings tiles came with API level 24.
 */
public class QuickSettings
{
	public static boolean isAvailable() { return CommonUtil.getSdkInt() >= 24; }
}
