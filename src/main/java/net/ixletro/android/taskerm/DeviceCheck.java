package net.ixletro.android.taskerm;

/**
 * What the running system supports.
 */
public class DeviceCheck
{
	/**
	 * VPN connections are reported from Android 4.0 (API 14).
	 */
	public static boolean supportsVpn() { return CommonUtil.getSdkInt() >= 14; }
}
