package net.ixletro.android.taskerm;

import android.os.Build;

/**
 * Quick settings tiles came with API level 24.
 */
public class QuickSettings
{
	public static boolean isAvailable() { return CommonUtil.getSdkInt() >= Build.VERSION_CODES.N; }
}
