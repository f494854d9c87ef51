/*
 * A device-admin receiver, with a check of whether the device policy manager lists this receiver
 * as an active administrator.
 */
package net.ixletro.android.taskerm;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device administrator, needed to lock the device (action 16).
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    public static boolean isAdminActive(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // False when the policy service is unavailable.
        return dpm != null && dpm.isAdminActive(new ComponentName(context, MyDeviceAdminReceiver.class));
    }
}
