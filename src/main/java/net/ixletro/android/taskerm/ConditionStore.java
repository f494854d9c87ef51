package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The installed plugins for events, conditions and actions, found through the PackageManager by
 * the activities that answer each kind's edit intent. A plugin's code is its kind's first code
 * (10000 for events, 1000 for conditions and actions) plus its index in label order; stored items
 * carry the plugin's package in arg 1 and its name in arg 2, which resolveCode maps back to the
 * current code. The lists are empty until refresh runs, which the app does at start.
 */
public class ConditionStore
{
	public enum ConditionKind { Event, Condition, Action }

	private static final String[] EDIT_ACTIONS = {
			"net.ixletro.android.tasker.ACTION_EDIT_EVENT",
			"com.twofortyfouram.locale.intent.action.EDIT_CONDITION",
			"com.twofortyfouram.locale.intent.action.EDIT_SETTING" };
	private static final int[] FIRST_CODES = { 10000, 1000, 1000 };

	public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	public static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";
	/** Plugin data larger than this (parcelled) is refused. */
	private static final int MAX_BUNDLE_BYTES = 100 * 1024;

	private static class Plugin
	{
		final String packageName, className, label;

		Plugin(String packageName, String className, String label)
		{
			this.packageName = packageName;
			this.className = className;
			this.label = label;
		}
	}

	private static final Map<ConditionKind, List<Plugin>> plugins = new EnumMap<ConditionKind, List<Plugin>>(ConditionKind.class);

	/**
	 * A plugin edit screen's result: its bundle, holding its blurb too; null when it sent none.
	 */
	public static Bundle getResultBundle(Intent data)
	{
		Bundle bundle = data == null ? null : data.getBundleExtra(EXTRA_BUNDLE);
		if (bundle == null) return null;
		Bundle result = new Bundle(bundle);
		result.putString(PluginArg.EXTRA_BLURB, data.getStringExtra(PluginArg.EXTRA_BLURB));
		return result;
	}

	public static String getEditAction(ConditionKind kind) { return EDIT_ACTIONS[kind.ordinal()]; }

	/**
	 * Scans the installed plugins of every kind again.
	 */
	public static synchronized void refresh(Context context)
	{
		PackageManager pm = context.getPackageManager();
		for (ConditionKind kind : ConditionKind.values())
		{
			List<Plugin> list = new ArrayList<Plugin>();
			for (ResolveInfo info : pm.queryIntentActivities(new Intent(getEditAction(kind)), 0))
				list.add(new Plugin(info.activityInfo.packageName, info.activityInfo.name, String.valueOf(info.loadLabel(pm))));
			Collections.sort(list, new Comparator<Plugin>() {
				@Override
				public int compare(Plugin a, Plugin b)
				{
					int byLabel = a.label.compareToIgnoreCase(b.label);
					return byLabel != 0 ? byLabel : a.packageName.compareTo(b.packageName);
				}
			});
			plugins.put(kind, list);
		}
	}

	private static synchronized List<Plugin> list(ConditionKind kind)
	{
		List<Plugin> list = plugins.get(kind);
		return list == null ? new ArrayList<Plugin>() : list;
	}

	private static Plugin find(ConditionKind kind, int code)
	{
		int index = code - FIRST_CODES[kind.ordinal()];
		List<Plugin> list = list(kind);
		return (index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	/**
	 * The intent that opens the edit screen of the plugin of that code with its current data; null
	 * when no plugin has that code.
	 */
	public static Intent createIntent(Context context, ConditionKind kind, PluginArg current, int code, String breadcrumb)
	{
		Plugin plugin = find(kind, code);
		if (plugin == null) return null;
		Intent intent = new Intent(getEditAction(kind)).setClassName(plugin.packageName, plugin.className);
		if (current.hasData()) {
			// the plugin gets back its own bundle, without the blurb kept in it here
			Bundle bundle = new Bundle(current.getBundle());
			bundle.remove(PluginArg.EXTRA_BLURB);
			intent.putExtra(EXTRA_BUNDLE, bundle);
			intent.putExtra(PluginArg.EXTRA_BLURB, current.getLabel());
		}
		if (breadcrumb != null) intent.putExtra(EXTRA_BREADCRUMB, breadcrumb);
		return intent;
	}

	public static int getPluginCount(ConditionKind kind) { return list(kind).size(); }

	public static int getPluginCode(ConditionKind kind, int index) { return FIRST_CODES[kind.ordinal()] + index; }

	/**
	 * The plugin's label, null when no plugin has that code.
	 */
	public static String getPluginName(ConditionKind kind, int code)
	{
		Plugin plugin = find(kind, code);
		return plugin == null ? null : plugin.label;
	}

	/**
	 * The name, with its %, of a variable the plugin of that code sets; null when no plugin has
	 * that code.
	 */
	public static String nameOf(ConditionKind kind, int code, String varName)
	{
		if (find(kind, code) == null || varName == null) return null;
		return varName.startsWith("%") ? varName : "%" + varName;
	}

	/**
	 * -1 when no plugin has that label.
	 */
	public static int getPluginCodeByName(ConditionKind kind, String name)
	{
		List<Plugin> list = list(kind);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).label.equals(name)) return getPluginCode(kind, i);
		return -1;
	}

	public static boolean isSizeAcceptable(Bundle bundle)
	{
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(bundle);
			return parcel.dataSize() <= MAX_BUNDLE_BYTES;
		} finally {
			parcel.recycle();
		}
	}

	public static boolean hasPlugin(ConditionKind kind, String name) { return getPluginCodeByName(kind, name) != -1; }
	public static boolean hasPlugin(ConditionKind kind, int code) { return find(kind, code) != null; }

	private static int indexOf(ConditionKind kind, String packageName, String name)
	{
		int byPackage = -1;
		List<Plugin> list = list(kind);
		for (int i = 0; i < list.size(); i++)
		{
			Plugin plugin = list.get(i);
			if (!plugin.packageName.equals(packageName)) continue;
			if (plugin.label.equals(name)) return i;
			if (byPackage == -1) byPackage = i;
		}
		return byPackage;
	}

	/**
	 * The label of the installed plugin of that package (and name, when the package has several),
	 * else the stored fallback; null for an empty package.
	 */
	public static String getLabel(ConditionKind kind, String packageName, String name, String fallback)
	{
		if (packageName == null || packageName.length() == 0) return null;
		int index = indexOf(kind, packageName, name);
		return index == -1 ? fallback : list(kind).get(index).label;
	}

	/**
	 * A plugin name as shown; a missing plugin (null name) shows as its kind and "?".
	 */
	public static String getDisplayName(ConditionKind kind, String name) { return name != null ? name : kind.name() + " ?"; }

	/**
	 * The current code of the plugin an item names in args 1 (package) and 2 (name); the stored
	 * code when that plugin is not installed.
	 */
	public static int resolveCode(ArgHolder item, int code, ConditionKind kind)
	{
		int index = indexOf(kind, item.getStringArg(1).getValue(), item.getStringArg(2).getValue());
		return index == -1 ? code : getPluginCode(kind, index);
	}

	/**
	 * Shows the theme's icon attr before the view's text.
	 */
	public static void setIconText(TextView view, int attr)
	{
		view.setCompoundDrawablesWithIntrinsicBounds(ThemeUtil.getThemeAttr(view.getContext(), attr), 0, 0, 0);
	}

	/**
	 * Records in item's args 1 and 2 the package and name of the plugin of that code, so that the
	 * item finds it again by them.
	 */
	public static void store(ArgHolder item, int code, ConditionKind kind)
	{
		Plugin plugin = find(kind, code);
		if (plugin == null) return;
		item.setStringArg(1, plugin.packageName);
		item.setStringArg(2, plugin.label);
	}

	/**
	 * Adds the plugin labels containing filter, ignoring case; a null filter adds all.
	 */
	public static void addMatchingNames(ConditionKind kind, String filter, List<String> names)
	{
		for (Plugin plugin : list(kind))
			if (filter == null || plugin.label.toLowerCase().contains(filter.toLowerCase()))
				names.add(plugin.label);
	}

	public static void sortNames(ConditionKind kind, List<String> names) { Collections.sort(names, String.CASE_INSENSITIVE_ORDER); }

	/**
	 * Adds a match for each plugin whose label the host matches, with the id kind + ":" + code.
	 */
	public static void addFeatures(Context context, FeatureHost host, ConditionKind kind, ActionMatch.FeatureStateKind featureKind, List<ActionMatch> matches)
	{
		List<Plugin> list = list(kind);
		for (int i = 0; i < list.size(); i++)
			if (host.matches(list.get(i).label))
				matches.add(new ActionMatch(featureKind, list.get(i).label, true, kind.name() + ":" + getPluginCode(kind, i)));
	}
}
