/*
 * Holds the settings for building an app from a project and converts them to and from a
 * ParamReader under TAG, version 1. The ParamReader constructor and pack must agree on keys. pack
 * always writes the four ints, and writes strings, the debug flag and lists only when they are set
 * or non-empty. The reader fills in a default for each missing key, so a config packed with
 * nothing set reads back with the same defaults. Features are held as a name-to-boolean map but
 * stored as two comma-joined name lists split by value.
 */
package net.ixletro.android.taskerm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How an app is made from a project: package, version, launch task, Android versions, debug,
 * features, extra permissions and the plugins it leaves out. Unset strings are null; the task id
 * is -1 until set.
 */
public class AppConfig
{
	public static final String TAG = "AppConfig";
	/**
	 * The starting value of both minSdk and targetSdk, both in a new config and when a pack has no
	 * "min" or "tgt" key.
	 */
	public static final int MIN_SDK = 21;

	private String packageName, versionName, mapKey;
	private int versionCode = 1, taskId = -1, minSdk = MIN_SDK, targetSdk = MIN_SDK;
	private boolean debug;
	/**
	 * Insertion-ordered, so pack lists names in the order they were first set. A later setFeature
	 * on the same name changes its value without moving it.
	 */
	private final Map<String, Boolean> features = new LinkedHashMap<String, Boolean>();
	private final List<String> permissions = new ArrayList<String>();
	/**
	 * A set, so excluding the same package twice keeps one entry; the order of first exclusion is
	 * kept for pack.
	 */
	private final Set<String> excludedPlugins = new LinkedHashSet<String>();

	public AppConfig()
	{
	}

	/**
	 * Reads what pack writes.
	 */
	public AppConfig(ParamReader params)
	{
		params.getVersion(TAG, 1);
		packageName = params.getString("pkg");
		versionName = params.getString("vnme");
		mapKey = params.getString("mkey");
		versionCode = params.getIntOr("vnum", 1);
		taskId = params.getIntOr("tid", -1);
		minSdk = params.getIntOr("min", MIN_SDK);
		targetSdk = params.getIntOr("tgt", MIN_SDK);
		debug = params.getBooleanOr("dbg", false);
		// "fon" is read before "foff", so a name that appears in both lists ends up false.
		for (String name : split(params.getString("fon")))
			features.put(name, true);
		for (String name : split(params.getString("foff")))
			features.put(name, false);
		permissions.addAll(split(params.getString("perm")));
		excludedPlugins.addAll(split(params.getString("xplug")));
	}

	/** The items of a comma-joined list; none for null or "". */
	static List<String> split(String list)
	{
		// String.split drops trailing empty items but keeps inner ones: "a,b," gives [a, b], and
		// "a,,b" gives [a, "", b]. The returned Arrays.asList list has a fixed size, so callers
		// copy it or only iterate it.
		return TextUtils.isEmpty(list) ? new ArrayList<String>() : Arrays.asList(list.split(","));
	}

	/**
	 * Writes only what is set; lists are comma-joined (names hold no commas), features as the
	 * lists of ticked (fon) and unticked (foff) names.
	 */
	public ParamReader pack(int flags)
	{
		ParamReader params = new ParamReader(TAG, 1);
		if (packageName != null) params.putString("pkg", packageName);
		if (versionName != null) params.putString("vnme", versionName);
		if (mapKey != null) params.putString("mkey", mapKey);
		// These ints are written even when unchanged, so a task id that was never set is stored as
		// -1.
		params.putInt("vnum", versionCode);
		params.putInt("tid", taskId);
		params.putInt("min", minSdk);
		params.putInt("tgt", targetSdk);
		// Stored only when true; a missing "dbg" reads back as false.
		if (debug) params.putBoolean("dbg", true);
		List<String> on = new ArrayList<String>(), off = new ArrayList<String>();
		for (Map.Entry<String, Boolean> e : features.entrySet())
			(e.getValue() ? on : off).add(e.getKey());
		if (!on.isEmpty()) params.putString("fon", TextUtils.join(",", on));
		if (!off.isEmpty()) params.putString("foff", TextUtils.join(",", off));
		if (!permissions.isEmpty()) params.putString("perm", TextUtils.join(",", permissions));
		if (!excludedPlugins.isEmpty()) params.putString("xplug", TextUtils.join(",", excludedPlugins));
		return params;
	}

	public String getPackageName() { return packageName; }
	public void setPackageName(String name) { packageName = name; }

	/**
	 * TextUtils.equals treats two nulls as equal, so two configs that both lack a package name do
	 * not differ.
	 */
	public boolean packageDiffers(AppConfig other) { return !TextUtils.equals(packageName, other.packageName); }

	public boolean hasVersionName() { return versionName != null; }
	public String getVersionName() { return versionName; }
	public void setVersionName(String name) { versionName = name; }

	public int getVersionCode() { return versionCode; }
	public void setVersionCode(int code) { versionCode = code; }

	public boolean hasMapKey() { return mapKey != null; }
	public String getMapKey() { return mapKey; }
	public void setMapKey(String key) { mapKey = key; }

	public int getTaskId() { return taskId; }
	public void setTaskId(int id) { taskId = id; }

	public int getMinSdk() { return minSdk; }
	public void setMinSdk(int sdk) { minSdk = sdk; }
	public int getTargetSdk() { return targetSdk; }
	public void setTargetSdk(int sdk) { targetSdk = sdk; }

	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; }

	public boolean hasFeature(String name) { return features.containsKey(name); }
	/**
	 * False both for a name set to false and for a name never set; hasFeature tells the two apart.
	 */
	public boolean getFeature(String name) { return Boolean.TRUE.equals(features.get(name)); }
	public void setFeature(String name, boolean on) { features.put(name, on); }

	public boolean hasPermissions() { return !permissions.isEmpty(); }
	/**
	 * Returns the field itself, so changes made through it show up in the next pack.
	 */
	public List<String> getPermissions() { return permissions; }
	public void addPermission(String permission) { permissions.add(permission); }

	public boolean isPluginExcluded(String packageName) { return excludedPlugins.contains(packageName); }
	public void excludePlugin(String packageName) { excludedPlugins.add(packageName); }
}
