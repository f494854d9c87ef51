/*
 * An argument holding a Bundle of extras, null until set or read. The ParamReader constructor
 * converts the nested params under "val" with toExtras, and serialize writes fromExtras of the
 * bundle under "val" only when it is non-null, so a null bundle saves as an absent key.
 */
package net.ixletro.android.taskerm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An arg holding a Bundle of extras, such as a plugin's configuration.
 */
public class BundleArg extends Argument
{
	private Bundle bundle = null;

	public BundleArg() { }

	public BundleArg(ParamReader state)
	{
		ParamReader extras = (state == null) ? null : state.readArg("val");
		if (extras != null) bundle = extras.toExtras();
	}

	public Bundle getBundle() { return bundle; }
	public void setBundle(Bundle bundle) { this.bundle = bundle; }

	/**
	 * "key=value" pairs in key order, comma separated; "" for no extras.
	 */
	public String getSummary()
	{
		if (bundle == null) return "";
		List<String> keys = new ArrayList<String>(bundle.keySet());
		// Sorting makes the summary independent of the Bundle's own key order: extras b=2 and a=1
		// give "a=1, b=2".
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys)
		{
			if (sb.length() > 0) sb.append(", ");
			sb.append(key).append('=').append(bundle.get(key));
		}
		return sb.toString();
	}

	@Override
	public ParamReader serialize(int version)
	{
		ParamReader state = new ParamReader("Bundle", 1);
		if (bundle != null) state.putParams("val", ParamReader.fromExtras(bundle));
		return state;
	}
}
