package net.ixletro.android.taskerm;

/**
 * Labels for permission names: "android.permission.SEND_SMS" shows as "Send Sms".
 */
public class PermissionNames
{
	public static String getLabel(String name)
	{
		return FeatureNames.toLabel(name.substring(name.lastIndexOf('.') + 1));
	}
}
