/*
 * Answers installed-package questions through PackageManager: whether a package is present,
 * whether its version code meets a minimum, and which of several packages is installed first.
 */
package net.ixletro.android.taskerm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Installed-package checks.
 */
public class PackageUtil
{
	public static boolean isInstalled(PackageManager pm, String packageName) { return getInfo(pm, packageName) != null; }

	private static PackageInfo getInfo(PackageManager pm, String packageName)
	{
		// A package the manager does not know throws NameNotFoundException, which becomes null
		// here, meaning not installed.
		try { return pm.getPackageInfo(packageName, 0); }
		catch (PackageManager.NameNotFoundException e) { return null; }
	}

	public static boolean isInstalledWithVersion(PackageManager pm, String packageName, int minVersionCode)
	{
		PackageInfo info = getInfo(pm, packageName);
		return info != null && info.getLongVersionCode() >= minVersionCode;
	}

	/**
	 * The index of the first installed package, -1 when none is.
	 */
	public static int indexOfInstalled(PackageManager pm, String[] packages)
	{
		// Checks packages in array order and stops at the first hit, so earlier entries win.
		for (int i = 0; i < packages.length; i++)
			if (isInstalled(pm, packages[i])) return i;
		return -1;
	}

	public static boolean isAnyInstalled(PackageManager pm, String[] packages) { return indexOfInstalled(pm, packages) != -1; }
}
