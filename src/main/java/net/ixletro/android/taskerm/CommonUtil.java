package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvolia.taskerm.rx.RxUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's shared helpers for views, dialogs, text, files and system services. The calls made
 * through AndroidUtil and DialogUtil in the first commit are the same helpers and live here.
 */
public class CommonUtil
{
	private static final String LT = "CommonUtil";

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
		catch (ActivityNotFoundException e) { Logger.warn(LT, "launch: no activity", e); return false; }
	}

	/** The file's whole text; null when it can't be read. */
	public static String readFile(File file)
	{
		try (InputStream in = new FileInputStream(file))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		catch (IOException e) { Logger.error(LT, "readFile " + file, e); return null; }
	}

	public static void setEditable(EditText view, boolean editable) { view.setEnabled(editable); }

	public static void setInputType(EditText view, int type) { view.setInputType(type); }

	public static void setViewText(Activity activity, int viewId, int textResId) { ((TextView) activity.findViewById(viewId)).setText(textResId); }

	public static void showDialog(Activity activity, int titleResId, int textResId) { showDialogText(activity, titleResId, ResourceUtil.getString(activity, textResId)); }

	public static void showDialogText(Activity activity, int titleResId, String text)
	{
		new AlertDialog.Builder(activity).setTitle(titleResId).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showErrorMessage(Context context, int resId, Object... args) { showText(context, ResourceUtil.getString(context, resId, args)); }

	public static void showInfo(Context context, int resId, Object... args) { showText(context, ResourceUtil.getString(context, resId, args)); }

	public static void showMessage(Context context, int resId, Object... args) { showText(context, ResourceUtil.getString(context, resId, args)); }

	public static void showNotice(Context context, int resId, Object... args) { showText(context, ResourceUtil.getString(context, resId, args)); }

	/** A toast, from any thread. */
	public static void showText(Context context, String text)
	{
		RxUtil.runOnMain(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
	}

	public static boolean writeFile(String text, File file, boolean append)
	{
		try (OutputStream out = new FileOutputStream(file, append))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e) { Logger.error(LT, "writeFile " + file, e); return false; }
	}
}
