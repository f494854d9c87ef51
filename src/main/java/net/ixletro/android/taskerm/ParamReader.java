package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored state: a tag and a version with named int, long, boolean, string and string array
 * values and named child sets. It goes to and from an Android Bundle and the flat text form of
 * the data files.
 */
public class ParamReader
{
	private static final String TAG_KEY = ":tag", VERSION_KEY = ":ver";

	private final String tag;
	private final int version;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public ParamReader(String tag, int version)
	{
		this.tag = tag;
		this.version = version;
	}

	/**
	 * Reads a Bundle made by toBundle: nested bundles become child sets.
	 */
	public ParamReader(Bundle bundle)
	{
		this(bundle.getString(TAG_KEY), bundle.getInt(VERSION_KEY));
		for (String key : bundle.keySet())
		{
			if (key.equals(TAG_KEY) || key.equals(VERSION_KEY)) continue;
			Object value = bundle.get(key);
			if (value instanceof Bundle) value = new ParamReader((Bundle) value);
			if (value != null) values.put(key, value);
		}
	}

	public int getVersion() { return version; }

	/**
	 * Returns the version, logging a stored tag other than the expected one or a version newer than
	 * the reader knows.
	 */
	public int getVersion(String expectedTag, int maxVersion)
	{
		if (expectedTag != null && !expectedTag.equals(tag))
			Logger.warn("ParamReader", "expected tag " + expectedTag + ", found " + tag);
		if (version > maxVersion)
			Logger.warn("ParamReader", tag + ": version " + version + " is newer than " + maxVersion);
		return version;
	}

	public boolean hasKey(String key) { return values.containsKey(key); }

	public int getIntOr(String key, int def)
	{
		Object value = values.get(key);
		return (value instanceof Integer) ? (Integer) value : def;
	}
	public int getInt(String key) { return getIntOr(key, 0); }

	public boolean getBooleanOr(String key, boolean def)
	{
		Object value = values.get(key);
		return (value instanceof Boolean) ? (Boolean) value : def;
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return (value instanceof String) ? (String) value : null;
	}

	/**
	 * Returns the child set stored under key, or null.
	 */
	public ParamReader readArg(String key)
	{
		Object value = values.get(key);
		return (value instanceof ParamReader) ? (ParamReader) value : null;
	}

	public void putInt(String key, int value) { values.put(key, value); }
	public void putBoolean(String key, boolean value) { values.put(key, value); }
	public void putString(String key, String value) { values.put(key, value); }
	public void putParams(String key, ParamReader child) { values.put(key, child); }

	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		bundle.putString(TAG_KEY, tag);
		bundle.putInt(VERSION_KEY, version);
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof ParamReader) bundle.putBundle(key, ((ParamReader) value).toBundle());
			else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
			else if (value instanceof Long) bundle.putLong(key, (Long) value);
			else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
			else if (value instanceof String[]) bundle.putStringArray(key, (String[]) value);
			else bundle.putString(key, (String) value);
		}
		return bundle;
	}

	/**
	 * Wraps any Bundle's int, long, boolean, string, string array and bundle values as a child set
	 * tagged "Extras"; values of other types are left out with a warning.
	 */
	public static ParamReader fromExtras(Bundle extras)
	{
		ParamReader params = new ParamReader("Extras", 1);
		for (String key : extras.keySet())
		{
			Object value = extras.get(key);
			if (value instanceof Bundle) params.values.put(key, fromExtras((Bundle) value));
			else if (value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof String
					|| value instanceof String[])
				params.values.put(key, value);
			else Logger.warn("ParamReader", "fromExtras: skipped " + key);
		}
		return params;
	}

	public Bundle toExtras()
	{
		Bundle bundle = toBundle();
		bundle.remove(TAG_KEY);
		bundle.remove(VERSION_KEY);
		for (Map.Entry<String, Object> entry : values.entrySet())
			if (entry.getValue() instanceof ParamReader) bundle.putBundle(entry.getKey(), ((ParamReader) entry.getValue()).toExtras());
		return bundle;
	}

	public String flatten() { return flatten(0); }

	/**
	 * The flat text form: one element per line, indented by depth tabs. A set is a "p" element
	 * with t (tag), ve (version) and n (key in its parent); values are i, l, b and s elements, and
	 * a string array is an "a" element of s elements.
	 */
	public String flatten(int depth)
	{
		StringBuilder sb = new StringBuilder();
		appendFlat(sb, null, depth);
		return sb.toString();
	}

	private void appendFlat(StringBuilder sb, String name, int depth)
	{
		indent(sb, depth).append("<p");
		if (name != null) sb.append(" n=\"").append(escape(name)).append('"');
		if (tag != null) sb.append(" t=\"").append(escape(tag)).append('"');
		sb.append(" ve=\"").append(version).append("\">\n");
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			Object value = entry.getValue();
			if (value instanceof ParamReader)
			{
				((ParamReader) value).appendFlat(sb, entry.getKey(), depth + 1);
				continue;
			}
			if (value instanceof String[])
			{
				indent(sb, depth + 1).append("<a n=\"").append(escape(entry.getKey())).append("\">");
				for (String item : (String[]) value) sb.append("<s>").append(escape(item)).append("</s>");
				sb.append("</a>\n");
				continue;
			}
			String type = (value instanceof Integer) ? "i" : (value instanceof Long) ? "l" : (value instanceof Boolean) ? "b" : "s";
			indent(sb, depth + 1).append('<').append(type).append(" n=\"").append(escape(entry.getKey())).append("\">")
				.append(escape(String.valueOf(value))).append("</").append(type).append(">\n");
		}
		indent(sb, depth).append("</p>\n");
	}

	private static StringBuilder indent(StringBuilder sb, int depth)
	{
		for (int i = 0; i < depth; i++) sb.append('\t');
		return sb;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Reads the flat text form written by flatten; returns null, with an error logged, for text
	 * that is not in that form.
	 */
	public static ParamReader unflatten(String text)
	{
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			while (parser.next() != XmlPullParser.START_TAG) { }
			return readFlat(parser);
		}
		catch (Exception e)
		{
			Logger.error("ParamReader", "unflatten", e);
			return null;
		}
	}

	private static ParamReader readFlat(XmlPullParser parser) throws Exception
	{
		ParamReader params = new ParamReader(parser.getAttributeValue(null, "t"), Integer.parseInt(parser.getAttributeValue(null, "ve")));
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			String type = parser.getName();
			String key = parser.getAttributeValue(null, "n");
			if (type.equals("p"))
			{
				params.values.put(key, readFlat(parser));
				continue;
			}
			if (type.equals("a"))
			{
				List<String> items = new ArrayList<String>();
				while (parser.nextTag() == XmlPullParser.START_TAG) items.add(parser.nextText());
				params.values.put(key, items.toArray(new String[0]));
				continue;
			}
			String text = parser.nextText();
			if (type.equals("i")) params.values.put(key, Integer.valueOf(text));
			else if (type.equals("l")) params.values.put(key, Long.valueOf(text));
			else if (type.equals("b")) params.values.put(key, Boolean.valueOf(text));
			else params.values.put(key, text);
		}
		return params;
	}
}
