package net.ixletro.android.taskerm;

import android.content.res.Resources;

import java.util.regex.Pattern;

/**
 * Text patterns: alternatives separated by "/", "*" standing for any text; case is ignored.
 */
public class PatternUtil
{
	public static boolean matches(String pattern, String text)
	{
		for (String alternative : pattern.split("/"))
		{
			String[] parts = alternative.split("\\*", -1);
			for (int i = 0; i < parts.length; i++) parts[i] = Pattern.quote(parts[i]);
			if (Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text == null ? "" : text).matches())
				return true;
		}
		return false;
	}

	/**
	 * A reference "@string/name" to this app's strings becomes the string; other text is kept.
	 */
	public static String fromResource(Resources res, String text)
	{
		if (text == null || !text.startsWith("@string/")) return text;
		int id = res.getIdentifier(text.substring(8), "string", AppInfo.getPackageName());
		return id == 0 ? text : res.getString(id);
	}
}
