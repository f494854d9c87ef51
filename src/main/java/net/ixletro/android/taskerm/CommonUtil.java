package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared helpers for views, dialogs, text, files and system services. The calls made
 * through AndroidUtil and DialogUtil in the first commit are the same helpers and live here.
 */
public class CommonUtil
{
	/**
	 * SMS needs telephony.
	 */
	public static boolean canReceiveSms(PackageManager pm) { return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY); }

	/**
	 * The non-null items containing text, ignoring case, in their order; a null text keeps all.
	 */
	public static List<String> filter(String[] items, String text)
	{
		List<String> result = new ArrayList<String>();
		for (String item : items)
			if (item != null && (text == null || item.toLowerCase().contains(text.toLowerCase())))
				result.add(item);
		return result;
	}

	public static List<String> findMatches(String[] items, String text) { return filter(items, text); }

	public static int getSdkInt() { return Build.VERSION.SDK_INT; }

	public static boolean hasNotificationListenerSupport() { return getSdkInt() >= 18; }

	public static boolean hasSensor(Context context, int type)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(type) != null;
	}

	/**
	 * -1 when item is not in items.
	 */
	public static int indexOf(String item, String[] items)
	{
		for (int i = 0; i < items.length; i++)
			if (item.equals(items[i])) return i;
		return -1;
	}
}
