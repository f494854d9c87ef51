package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

/**
 * The calendar apps whose entries the calendar state reads; without any of them the state is
 * unavailable.
 */
public class PackageChecker
{
	private static final String[] PACKAGES = { "com.android.providers.calendar", "com.android.calendar",
			"com.google.android.calendar", "com.samsung.android.calendar" };

	public static int getCount() { return PACKAGES.length; }

	public static boolean isInstalled(PackageManager pm, int index)
	{
		try {
			pm.getPackageInfo(PACKAGES[index], 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
