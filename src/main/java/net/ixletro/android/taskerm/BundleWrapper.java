package net.ixletro.android.taskerm;

import android.os.Bundle;

/**
 * Stored params read from a Bundle made by ParamReader.toBundle, such as a state passed between
 * screens.
 */
public class BundleWrapper extends ParamReader
{
	public BundleWrapper(Bundle bundle) { super(bundle); }
}
