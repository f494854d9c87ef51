package net.ixletro.android.taskerm;

/**
 * Another source of window, click and notification events than the accessibility service. It is
 * available once the component providing it registers.
 */
public class AccessibilityAlternative
{
	private static volatile boolean available = false;

	public static boolean isAvailable() { return available; }
	public static void setAvailable(boolean value) { available = value; }
}
