package net.ixletro.android.taskerm;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the problems found while args are checked against the device (an app that is not
 * installed, for example), one line each.
 */
public class ResolveContext
{
	private final List<String> problems = new ArrayList<String>();

	public void add(int code, int index, String problem) { problems.add(code + ":" + index + ": " + problem); }
}
