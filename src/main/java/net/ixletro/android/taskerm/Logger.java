/*
 * Passes the app's log calls to android.util.Log at debug, info, warn and error levels, and can
 * dump the entries of a Bundle.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's log, over android.util.Log.
 */
public class Logger
{
	public static void debug(String tag, String msg) { Log.d(tag, msg); }

	public static void info(String tag, String msg) { Log.i(tag, msg); }

	public static void warn(String tag, String msg) { Log.w(tag, msg); }
	public static void warn(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }

	public static void error(String tag, String msg) { Log.e(tag, msg); }
	public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }

	public static void logBundle(String tag, Bundle bundle)
	{
		// A null bundle gives one debug line. Otherwise each key is logged at debug level as "key
		// = value".
		if (bundle == null) { debug(tag, "null bundle"); return; }
		for (String key : bundle.keySet()) debug(tag, key + " = " + bundle.get(key));
	}
}
