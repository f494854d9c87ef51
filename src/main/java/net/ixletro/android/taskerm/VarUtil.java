package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;

/**
 * The app's stored variables (%NAME) and their expansion in text.
 */
public class VarUtil
{
	private static SharedPreferences store(Context context) { return context.getSharedPreferences("variables", Context.MODE_PRIVATE); }

	/** The names of the stored variables, with their %. */
	public static java.util.Set<String> getNames(Context context) { return store(context).getAll().keySet(); }

	public static boolean hasValue(String value) { return value != null && value.length() > 0; }

	public static void set(Context context, String name, String value) { store(context).edit().putString(name, value).apply(); }

	/**
	 * Replaces each stored variable in text by its value; unknown variables stay as written.
	 */
	public static String expand(Context context, String text)
	{
		if (text == null || text.indexOf('%') == -1) return text;
		SharedPreferences vars = store(context);
		Matcher m = TextUtil.VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(vars.getString(m.group(), m.group())));
		m.appendTail(sb);
		return sb.toString();
	}
}
