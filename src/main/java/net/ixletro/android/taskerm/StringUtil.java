package net.ixletro.android.taskerm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks on the text of arg fields. A variable is %name; it is local when its name has no capital
 * letter (as ServiceUtil counts them).
 */
public class StringUtil
{
	private static final Pattern VARIABLE = Pattern.compile("%[A-Za-z][A-Za-z0-9_]*");

	public static boolean hasLocalVars(String text)
	{
		if (text == null) return false;
		Matcher m = VARIABLE.matcher(text);
		while (m.find())
			if (m.group().equals(m.group().toLowerCase())) return true;
		return false;
	}
}
