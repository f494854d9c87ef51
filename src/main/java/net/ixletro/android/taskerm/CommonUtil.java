package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's shared helpers for views, dialogs, text, files and system services. The calls made
 * through AndroidUtil and DialogUtil in the first commit are the same helpers and live here.
 */
public class CommonUtil
{
	/**
	 * Adds value to the list under key, once.
	 */
	public static void addMapEntry(Map<String, List<String>> map, String key, String value)
	{
		List<String> list = map.get(key);
		if (list == null) map.put(key, list = new ArrayList<String>());
		if (!list.contains(value)) list.add(value);
	}

	/**
	 * -1 when absent.
	 */
	public static int indexOf(int value, int[] values)
	{
		for (int i = 0; i < values.length; i++)
			if (values[i] == value) return i;
		return -1;
	}

	/**
	 * Null when the text is not a whole number.
	 */
	public static Integer parseInteger(String text)
	{
		try { return Integer.valueOf(text.trim()); }
		catch (Exception e) { return null; }
	}
}
