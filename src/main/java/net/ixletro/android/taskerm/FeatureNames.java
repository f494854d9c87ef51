package net.ixletro.android.taskerm;

import java.util.Locale;

/**
 * Labels for manifest feature names: "android.hardware.location.gps" shows as "Location Gps".
 */
public class FeatureNames
{
	private static final String PREFIX = "android.hardware.";

	public static String getLabel(String name)
	{
		return toLabel(name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name);
	}

	/** Each part between dots or underscores, capitalised, joined by spaces. */
	static String toLabel(String name)
	{
		StringBuilder sb = new StringBuilder();
		for (String word : name.split("[._]+"))
			if (word.length() > 0)
				sb.append(sb.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.US))
					.append(word.substring(1).toLowerCase(Locale.US));
		return sb.toString();
	}
}
