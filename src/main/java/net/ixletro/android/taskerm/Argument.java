package net.ixletro.android.taskerm;

import android.content.pm.PackageManager;

import java.util.Set;

/**
 * The base of arg values.
 */
public abstract class Argument implements TypedArg
{
	protected boolean flagged = false;
	private ParamTypes.ParamKind paramKind = ParamTypes.ParamKind.Unset;

	public abstract ParamReader serialize(int version);

	public int getIntValue() { return 0; }

	public ParamTypes.ParamKind getParamKind() { return paramKind; }
	protected void setParamKind(ParamTypes.ParamKind kind) { paramKind = kind; }

	/**
	 * Checks the value against the device and sets flagged when it names something missing. Most
	 * values name nothing on the device.
	 */
	public void resolve(PackageManager pm, ResolveContext context, int code, int index) { flagged = false; }

	public boolean needsAttention() { return flagged; }

	/**
	 * Adds the app packages the value names; most name none. sceneName is the scene the item
	 * shows, or null.
	 */
	public void collectPackages(PackageManager pm, Set<PackageRef> refs, int code, int index, String sceneName) { }

	/**
	 * Adds the resources (icons, files) the value uses, with source saying where; most use none.
	 */
	public void collectResources(PackageManager pm, ResourceSet resources, int code, int index, String sceneName, String source, ResourceOptions options) { }
}
