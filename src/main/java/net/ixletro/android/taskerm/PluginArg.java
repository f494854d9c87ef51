package net.ixletro.android.taskerm;

import android.os.Bundle;

/**
 * The configuration bundle a condition plugin returned, which carries the plugin's own short
 * description of the setting (its blurb) as the label.
 */
public class PluginArg extends BundleArg
{
	public static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

	public PluginArg(ParamReader state) { super(state); }

	public boolean hasData()
	{
		Bundle bundle = getBundle();
		return bundle != null && !bundle.isEmpty();
	}

	/**
	 * The blurb, "" when there is none.
	 */
	public String getLabel()
	{
		String label = hasData() ? getBundle().getString(EXTRA_BLURB) : null;
		return label == null ? "" : label;
	}

	/**
	 * Shown as the blurb, as the state editor shows it.
	 */
	@Override
	public String getSummary() { return getLabel(); }

	/**
	 * The theme attribute of the plugin icon.
	 */
	public int getIcon() { return R.attr.iconPlugin; }
}
