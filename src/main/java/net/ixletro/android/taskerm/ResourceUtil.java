/*
 * Thin helpers over Resources: the Context overload looks up the context's Resources and forwards
 * to the Resources overload, and getStrings looks up each id in order into an array of the same
 * length.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.res.Resources;

/**
 * Reads strings and string arrays from a context's or resources' string tables.
 */
public class ResourceUtil
{
	public static String getString(Context context, int resId, Object... args) { return getString(context.getResources(), resId, args); }

	public static String getString(Resources res, int resId, Object... args)
	{
		// Without format args the plain lookup is used, so the string is returned as stored and is
		// not run through formatting.
		return (args == null || args.length == 0) ? res.getString(resId) : res.getString(resId, args);
	}

	public static String[] getStrings(Resources res, int[] resIds)
	{
		String[] strings = new String[resIds.length];
		for (int i = 0; i < resIds.length; i++) strings[i] = res.getString(resIds[i]);
		return strings;
	}

	public static String[] getStringArray(Resources res, int resId) { return res.getStringArray(resId); }
}
