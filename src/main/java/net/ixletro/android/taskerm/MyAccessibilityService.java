/*
 * An accessibility service that records in a static flag whether the system has connected it, and
 * checks whether the system settings list it as enabled.
 */
package net.ixletro.android.taskerm;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service: the source of window, click and notification events.
 */
public class MyAccessibilityService extends AccessibilityService
{
	/**
	 * Volatile, so a flag set in the service callbacks is seen by any thread that calls isRunning.
	 */
	private static volatile boolean running = false;

	public static boolean isRunning() { return running; }

	/**
	 * Enabled in the system's accessibility settings.
	 */
	public static boolean isEnabled(Context context)
	{
		String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		// The setting holds a list of enabled services. This service counts as enabled when its
		// flattened component name appears anywhere in that text.
		return enabled != null && enabled.contains(new ComponentName(context, MyAccessibilityService.class).flattenToString());
	}

	@Override
	protected void onServiceConnected() { running = true; }

	@Override
	public boolean onUnbind(Intent intent)
	{
		running = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) { }

	@Override
	public void onInterrupt() { }
}
