package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The manifest needs of the app made from project 0 of the data: the permissions its tasks'
 * actions require, and the hardware features those permissions imply.
 */
public class KidManifest
{
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private static final Map<String, String> FEATURE_OF_PERMISSION = new HashMap<String, String>();

	static {
		FEATURE_OF_PERMISSION.put("android.permission.CAMERA", "android.hardware.camera");
		FEATURE_OF_PERMISSION.put("android.permission.ACCESS_FINE_LOCATION", "android.hardware.location.gps");
		FEATURE_OF_PERMISSION.put("android.permission.ACCESS_COARSE_LOCATION", "android.hardware.location.network");
		FEATURE_OF_PERMISSION.put("android.permission.RECORD_AUDIO", "android.hardware.microphone");
		for (String p : new String[] { "SEND_SMS", "CALL_PHONE", "READ_PHONE_STATE", "ANSWER_PHONE_CALLS" })
			FEATURE_OF_PERMISSION.put("android.permission." + p, "android.hardware.telephony");
	}

	/** A debug app also gets storage, where it writes its log. Needs data.update() first. */
	public static Set<String> getPermissions(Context context, TaskerData data, boolean debug)
	{
		HashMap<String, List<String>> map = new HashMap<String, List<String>>();
		for (TaskAction action : data.getActions(0))
			action.getRequiredPermissions(context, map);
		Set<String> permissions = new TreeSet<String>(map.keySet());
		if (debug)
			permissions.add(STORAGE);
		return permissions;
	}

	public static Set<String> getFeatures(Context context, TaskerData data, boolean debug)
	{
		Set<String> features = new TreeSet<String>();
		for (String permission : getPermissions(context, data, debug))
			if (FEATURE_OF_PERMISSION.containsKey(permission))
				features.add(FEATURE_OF_PERMISSION.get(permission));
		return features;
	}
}
