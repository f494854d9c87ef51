/*
 * Reports whether location is turned on; it answers false when the device has no location service.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtil
{
	public static boolean isLocationEnabled(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isLocationEnabled();
	}
}
