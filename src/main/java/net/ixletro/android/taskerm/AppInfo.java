package net.ixletro.android.taskerm;

/**
 * Facts about this app.
 */
public class AppInfo
{
	public static String getPackageName() { return "net.ixletro.android.taskerm"; }
}
