package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvolia.taskerm.rx.RxUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import android.net.Uri;

/**
 * The app's shared helpers for views, dialogs, text, files and system services.
 */
public class CommonUtil
{
	private static final String TAG = "CommonUtil";

	/** Nothing in this app marks itself busy, so there is nothing to clear. */
	public static void clearBusy() { }

	public static void closeQuietly(Closeable c)
	{
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// nop
		}
	}

	/** Copies until the end of in; closes neither stream. */
	public static boolean copyStream(InputStream in, OutputStream out)
	{
		byte[] buf = new byte[8192];
		try {
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "copyStream", e);
			return false;
		}
	}

	/** Deletes dir with everything in it; false when anything stays. */
	public static boolean deleteDirectory(File dir)
	{
		File[] kids = dir.listFiles();
		if (kids != null)
			for (File kid : kids)
				if (kid.isDirectory() ? !deleteDirectory(kid) : !kid.delete())
					return false;
		return dir.delete();
	}

	/** The MIME type of f's extension, or null when it has none known. */
	public static String getMimeType(File f)
	{
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	/** A screen at least 600dp wide at its narrowest. */
	public static boolean isTablet() { return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600; }

	public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }

	public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

	/** The view's text, trimmed. */
	public static String readText(TextView view) { return view.getText().toString().trim(); }

	/** Reads in to its end and closes it; null when in is null or fails. */
	public static byte[] readBytes(InputStream in)
	{
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean ok = copyStream(in, out);
		closeQuietly(in);
		return ok ? out.toByteArray() : null;
	}

	/** Runs after delayMs a new layout of the activity's views, unless it is finishing (or always, with evenFinishing). */
	public static void scheduleRefresh(Activity activity, int delayMs, boolean evenFinishing)
	{
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (evenFinishing || !activity.isFinishing())
				activity.getWindow().getDecorView().requestLayout();
		}, delayMs);
	}

	public static void setCursorAtEnd(EditText view) { view.setSelection(view.length()); }

	/** Reads r to its end and closes it; null when r is null or fails. */
	public static String readString(Reader r)
	{
		if (r == null)
			return null;
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		try {
			int n;
			while ((n = r.read(buf)) != -1)
				sb.append(buf, 0, n);
			return sb.toString();
		} catch (IOException e) {
			Logger.error(TAG, "readString", e);
			return null;
		} finally {
			closeQuietly(r);
		}
	}

	/**
	 * On a read-only TextView this also re-sets the text, which applies its auto-link mask.
	 */
	public static void setInputType(TextView tv, int type)
	{
		tv.setInputType(type);
	}

	/** Shows the view when on, else removes it from the layout. */
	public static void setToggled(View view, boolean on) { view.setVisibility(on ? View.VISIBLE : View.GONE); }

	/** A dialog with an OK button; OK sends handler (if any) an empty message. */
	public static void showDialog(Activity act, int titleId, int messageId, Handler handler)
	{
		new AlertDialog.Builder(act).setTitle(titleId).setMessage(messageId)
			.setPositiveButton(android.R.string.ok, (d, which) -> { if (handler != null) handler.sendEmptyMessage(0); })
			.show();
	}

	/** A toast of the message; false, for callers that refuse with it. */
	public static boolean showError(Context context, int resId, Object... args) { showNotice(context, resId, args); return false; }

	public static boolean showErrorMessage(Context context, String message) { showText(context, message); return false; }

	public static String[] toArray(List<String> list) { return list.toArray(new String[0]); }

	public static List<String> toList(Collection<String> items) { return new ArrayList<String>(items); }

	/** Writes bytes to out and closes it; false when out is null or fails. */
	public static boolean writeBytes(byte[] bytes, OutputStream out)
	{
		if (out == null)
			return false;
		try {
			out.write(bytes);
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "writeBytes", e);
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	public static boolean writeFile(String s, File f, boolean append)
	{
		try {
			return writeString(s, new FileWriter(f, append));
		} catch (IOException e) {
			Logger.error(TAG, "writeString: " + f, e);
			return false;
		}
	}

	/** Writes s to w and closes it. */
	public static boolean writeString(String s, Writer w)
	{
		try {
			w.write(s);
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "writeString", e);
			return false;
		} finally {
			closeQuietly(w);
		}
	}

	public static SharedPreferences getPrefs(Context context) { return context.getSharedPreferences(TaskerConstants.PREFS_NAME, Context.MODE_PRIVATE); }

	/** The shared storage folder; null when there is none. */
	public static File getStorageDir() { return Environment.getExternalStorageDirectory(); }

	public static Object getSystemService(Context context, String name, String tag, String where)
	{
		Object service = context.getSystemService(name);
		if (service == null) Logger.error(tag, where + ": no " + name + " service");
		return service;
	}

	public static String getText(TextView view) { return view.getText().toString(); }

	public static boolean launch(Context context, Intent intent)
	{
		try { context.startActivity(intent); return true; }
		catch (ActivityNotFoundException e) { Logger.warn(TAG, "launch: no activity", e); return false; }
	}

	/** The file's whole text; null when it can't be read. */
	public static String readFile(File file)
	{
		try { return readString(new java.io.FileReader(file)); }
		catch (IOException e) { Logger.error(TAG, "readFile " + file, e); return null; }
	}

	public static void setEditable(EditText view, boolean editable) { view.setEnabled(editable); }

	public static void setText(TextView view, String text) { view.setText(text); }

	public static void setViewText(Activity activity, int viewId, int textResId) { ((TextView) activity.findViewById(viewId)).setText(textResId); }

	public static void showDialog(Activity activity, int titleResId, int textResId) { showDialogText(activity, titleResId, ResourceUtil.getString(activity, textResId)); }

	public static void showDialogText(Activity activity, int titleResId, String text)
	{
		new AlertDialog.Builder(activity).setTitle(titleResId).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showErrorMessage(Context context, int resId, Object... args) { showNotice(context, resId, args); }

	public static void showInfo(Context context, int resId, Object... args) { showNotice(context, resId, args); }

	public static void showMessage(Context context, int resId, Object... args) { showNotice(context, resId, args); }

	public static void showNotice(Context context, int resId, Object... args) { showText(context, ResourceUtil.getString(context, resId, args)); }

	/** A toast, from any thread. */
	public static void showText(Context context, String text)
	{
		RxUtil.runOnMain(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
	}

	/**
	 * SMS needs telephony.
	 */
	public static boolean canReceiveSms(PackageManager pm) { return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY); }

	public static boolean contains(String item, String[] items) { return items != null && indexOf(item, items) != -1; }

	/**
	 * The non-null items containing text, ignoring case, in their order; a null text keeps all.
	 */
	public static List<String> filter(String[] items, String text)
	{
		List<String> result = new ArrayList<String>();
		for (String item : items)
			if (item != null && (text == null || item.toLowerCase().contains(text.toLowerCase())))
				result.add(item);
		return result;
	}

	public static int getSdkInt() { return Build.VERSION.SDK_INT; }

	/**
	 * Whether an app can send messages (answers smsto:).
	 */
	public static boolean hasMessagingApp(PackageManager pm) { return !pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), 0).isEmpty(); }

	public static boolean hasSensor(Context context, int type)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(type) != null;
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
	 * -1 when item is not in items.
	 */
	public static int indexOf(String item, String[] items)
	{
		for (int i = 0; i < items.length; i++)
			if (item.equals(items[i])) return i;
		return -1;
	}

	public static String join(String[] items) { return items == null ? "null" : String.join(",", items); }

	public static String listToString(List<String> list) { return String.valueOf(list); }

	/**
	 * Null when the text is not a whole number.
	 */
	public static Integer parseInteger(String text)
	{
		try { return Integer.valueOf(text.trim()); }
		catch (Exception e) { return null; }
	}

	/** 0 for text that is no whole number. */
	public static int toInt(String text)
	{
		try { return Integer.parseInt(text.trim()); }
		catch (NumberFormatException e) { return 0; }
	}
}
