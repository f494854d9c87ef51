package net.ixletro.android.taskerm;

import android.content.Context;

/**
 * An item that can describe itself in a line of text.
 */
public interface Describable
{
	String describe(Context context);
}
