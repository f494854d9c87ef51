package net.ixletro.android.taskerm;

/**
 * What an arg name means. Text args are named "kind[:flags][:?]" ("t:1:?", "var", "p"), number
 * args "min:max[:default|?]" ("0:65535:?", "1:999999:1"), and "true" gives a checked bool. A
 * trailing "?" makes the arg optional, a number arg then starting unset; a number arg with no
 * range has no upper limit.
 */
public class ArgTypes
{
	private static final String[] TYPE_NAMES = { "int", "string", "app", "bool", "icon", "bundle", "list" };

	public static String getDataTypeName(int type) { return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "unknown"; }

	private static String part(String name, int index)
	{
		String[] parts = (name == null) ? new String[0] : name.split(":");
		return index < parts.length ? parts[index] : "";
	}

	private static boolean isNumber(String s) { return s.matches("-?\\d+"); }

	private static boolean isRange(String name) { return isNumber(part(name, 0)); }

	/**
	 * The kind of a text arg: "t" for "t:1:?".
	 */
	public static String getTextKind(String name) { return part(name, 0); }

	/**
	 * The flags field of a text arg: 1 for "t:1:?", 0 when absent. It is also the arg's input
	 * kind, above 1 for text of several lines (a cell list "t:8", a value "t:3").
	 */
	public static int getFlags(String name)
	{
		String flags = part(name, 1);
		return (!isRange(name) && isNumber(flags)) ? Integer.parseInt(flags) : 0;
	}

	public static boolean isRequired(String name) { return name != null && name.length() > 0 && !name.endsWith("?"); }

	/**
	 * Secure-settings names ("sset") are secure.
	 */
	public static boolean isSecure(String name) { return getTextKind(name).equals("sset"); }

	/**
	 * 0 for args that are not variable names, 1 for any variable, 2 for "var:1" (user variables).
	 */
	public static int getVariableType(String name)
	{
		if (!getTextKind(name).equals("var")) return 0;
		return getFlags(name) == 1 ? 2 : 1;
	}

	/**
	 * The upper limit of a number arg, Integer.MAX_VALUE when it has no range.
	 */
	public static int getMax(String name) { return isRange(name) && isNumber(part(name, 1)) ? Integer.parseInt(part(name, 1)) : Integer.MAX_VALUE; }

	/**
	 * The lower limit of a number arg, 0 when it has no range.
	 */
	public static int getMin(String name) { return isRange(name) ? Integer.parseInt(part(name, 0)) : 0; }

	public static int getDefault(String name)
	{
		String def = part(name, 2);
		return isRange(name) && isNumber(def) ? Integer.parseInt(def) : getMin(name);
	}
}
