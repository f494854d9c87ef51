package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * An app arg: package, class and label. The package field may list several packages separated by
 * "/", for an arg that stands for any of several apps.
 */
public class ComponentArg extends Argument
{
	private String packageName, className, label;

	public ComponentArg() { }

	public ComponentArg(String packageName, String className, String label) { set(packageName, className, label); }

	public ComponentArg(ParamReader state)
	{
		if (state != null && state.hasKey("pkg")) set(state.getString("pkg"), state.getString("cls"), state.getString("label"));
	}

	public void set(String packageName, String className, String label)
	{
		this.packageName = (packageName == null) ? "" : packageName;
		this.className = className;
		this.label = label;
	}

	public boolean isSet() { return packageName != null; }

	public int getPackageCount() { return (packageName == null || packageName.length() == 0) ? 0 : packageName.split("/", -1).length; }
	public String getPackage(int index) { return packageName.split("/", -1)[index]; }
	/**
	 * The first package, or "" when there is none.
	 */
	public String getPackageName() { return getPackageCount() == 0 ? "" : getPackage(0); }
	public String getClassName() { return className; }

	/**
	 * The label, else the packages, else "".
	 */
	public String getDisplayText()
	{
		if (label != null && label.length() > 0) return label;
		return packageName == null ? "" : packageName;
	}

	@Override
	public void collectPackages(PackageManager pm, Set<PackageRef> refs, int code, int index, String sceneName)
	{
		for (int i = 0; i < getPackageCount(); i++)
			if (getPackage(i).length() > 0) refs.add(new PackageRef(getPackage(i), label));
	}

	/**
	 * Flagged when a listed package is not installed.
	 */
	@Override
	public void resolve(PackageManager pm, ResolveContext context, int code, int index)
	{
		flagged = false;
		for (int i = 0; i < getPackageCount(); i++)
		{
			String pkg = getPackage(i);
			if (pkg.length() > 0 && !PackageUtil.isInstalled(pm, pkg))
			{
				flagged = true;
				if (context != null) context.add(code, index, "app not installed: " + pkg);
			}
		}
	}

	@Override
	public ParamReader serialize(int version)
	{
		ParamReader state = new ParamReader("App", 1);
		if (packageName != null) state.putString("pkg", packageName);
		if (className != null) state.putString("cls", className);
		if (label != null) state.putString("label", label);
		return state;
	}
}
