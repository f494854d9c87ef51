package net.ixletro.android.taskerm;

import android.content.res.Resources;

/**
 * An item the feature search looks through by its full description, args and labels included.
 */
public interface Searchable
{
	String getFullDescription(Resources resources, boolean labelled);
}
