package com.fenvolia.taskerm.util;

import android.content.Context;

import net.ixletro.android.taskerm.ArgStatus;
import net.ixletro.android.taskerm.EventSpecs;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions an event's kind needs (its spec's title: "sms", "file"), kept with the request
 * code to ask for them under.
 */
public class EventPermissions
{
	private final List<String> permissions = new ArrayList<String>();
	private final int requestCode;

	private EventPermissions(int requestCode) { this.requestCode = requestCode; }

	/**
	 * States have no spec titles here and need none from this list.
	 */
	public static EventPermissions forCode(Context context, int code, int requestCode, boolean isState)
	{
		EventPermissions result = new EventPermissions(requestCode);
		ArgStatus spec = isState ? null : EventSpecs.getSpec(code);
		String title = spec == null ? null : spec.getTitle();
		if ("sms".equals(title)) result.permissions.add("android.permission.RECEIVE_SMS");
		else if ("file".equals(title)) result.permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		return result;
	}

	public String[] toArray() { return permissions.toArray(new String[0]); }
	public String[] getPermissions() { return toArray(); }
}
