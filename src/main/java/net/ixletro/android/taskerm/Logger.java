package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's log, over android.util.Log; the short and long names are the same calls.
 */
public class Logger
{
	public static void debug(String tag, String msg) { Log.d(tag, msg); }
	public static void d(String tag, String msg) { debug(tag, msg); }

	public static void info(String tag, String msg) { Log.i(tag, msg); }
	public static void log(String tag, String msg) { info(tag, msg); }

	public static void warn(String tag, String msg) { Log.w(tag, msg); }
	public static void warn(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
	public static void w(String tag, String msg) { warn(tag, msg); }
	public static void w(String tag, String msg, Throwable t) { warn(tag, msg, t); }

	public static void error(String tag, String msg) { Log.e(tag, msg); }
	public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
	public static void e(String tag, String msg) { error(tag, msg); }
	public static void e(String tag, String msg, Throwable t) { error(tag, msg, t); }
	public static void exception(String tag, String msg, Throwable t) { error(tag, msg, t); }

	public static void logBundle(String tag, Bundle bundle)
	{
		if (bundle == null) { debug(tag, "null bundle"); return; }
		for (String key : bundle.keySet()) debug(tag, key + " = " + bundle.get(key));
	}
}
