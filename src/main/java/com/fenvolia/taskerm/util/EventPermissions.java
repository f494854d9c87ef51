package com.fenvolia.taskerm.util;

import android.content.Context;
import android.os.Build;

import net.ixletro.android.taskerm.ArgStatus;
import net.ixletro.android.taskerm.EventSpecs;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions an event's kind needs (its spec's data scheme: "sms", "file") or a state's code,
 * kept with the request code to ask for them under.
 */
public class EventPermissions
{
	private final List<String> permissions = new ArrayList<String>();
	private final int requestCode;

	private EventPermissions(int requestCode) { this.requestCode = requestCode; }

	/**
	 * A state needs what reading its device data needs: Wifi Connected (160) and Wifi Near (170)
	 * fine location, the Bluetooth states (3, 4) BLUETOOTH_CONNECT from API 31, Call (40) the phone
	 * state.
	 */
	public static EventPermissions forCode(Context context, int code, int requestCode, boolean isState)
	{
		EventPermissions result = new EventPermissions(requestCode);
		if (isState)
		{
			if (code == 160 || code == 170) result.permissions.add("android.permission.ACCESS_FINE_LOCATION");
			else if ((code == 3 || code == 4) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) result.permissions.add("android.permission.BLUETOOTH_CONNECT");
			else if (code == 40) result.permissions.add("android.permission.READ_PHONE_STATE");
		}
		ArgStatus spec = isState ? null : EventSpecs.getSpec(code);
		String scheme = spec == null ? null : spec.getDataScheme();
		if ("sms".equals(scheme)) result.permissions.add("android.permission.RECEIVE_SMS");
		else if ("file".equals(scheme)) result.permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		return result;
	}

	public String[] getPermissions() { return permissions.toArray(new String[0]); }
}
