package net.ixletro.android.taskerm;

import android.os.Build;

/**
 * What the running system supports.
 */
public class DeviceCheck
{
	/**
	 * VPN connections are reported from Android 4.0 (API 14).
	 */
	public static boolean supportsVpn() { return CommonUtil.getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH; }
}
