/*
 * Constant tables of package names and broadcast intent actions that event matching looks up; none
 * of this code runs, and each nested class groups the strings of one app or group of apps. An
 * actions array is read by an event's option index, so reordering its entries changes which
 * broadcast a stored event listens for.
 */
package net.ixletro.android.taskerm;

/**
 * The packages and broadcast actions of the third-party apps whose events the app receives. Each
 * actions array is indexed by the event's option index (its arrays resource).
 */
public class ThirdParty
{
	public static class Alarm
	{
		/**
		 * Alarm clocks; the action arrays are in step with packages.
		 */
		public static class Clock
		{
			/**
			 * Entry i of packages, alertActions and doneActions belong to the same clock app, so
			 * all three arrays must keep the same length and order; adding a clock means appending
			 * to each at the same position.
			 */
			public static final String[] packages = { "com.android.deskclock", "com.google.android.deskclock", "com.sec.android.app.clockpackage" };
			public static final String[] alertActions = { "com.android.deskclock.ALARM_ALERT", "com.google.android.deskclock.ALARM_ALERT", "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT" };
			public static final String[] doneActions = { "com.android.deskclock.ALARM_DONE", "com.google.android.deskclock.ALARM_DONE", "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT" };
		}
	}

	public static class Email
	{
		public static final String[] packages = { "com.fsck.k9", "com.kaitenmail" };
	}

	public static class GentleAlarm
	{
		/**
		 * Four entries, one per option of the matching event; a stored option value of 2 reads the
		 * third action here.
		 */
		public static final String[] actions = { "com.mobitobi.android.gentlealarm.ALARM_START", "com.mobitobi.android.gentlealarm.ALARM_SNOOZE",
				"com.mobitobi.android.gentlealarm.ALARM_DISMISS", "com.mobitobi.android.gentlealarm.PRE_ALARM" };
	}

	public static class KaloerClock
	{
		public static final String[] actions = { "org.kaloersoftware.kaloerclock.ALARM_START", "org.kaloersoftware.kaloerclock.ALARM_SNOOZE",
				"org.kaloersoftware.kaloerclock.ALARM_DISMISS" };
	}

	public static class Pomodroido
	{
		public static final String[] actions = { "net.artifix.pomodroido.POMODORO_START", "net.artifix.pomodroido.POMODORO_STOP",
				"net.artifix.pomodroido.BREAK_START", "net.artifix.pomodroido.BREAK_STOP" };
	}

	public static class OpenWatch
	{
		public static final String[] actions = { "com.smartmadsoft.openwatch.action.CONNECTED", "com.smartmadsoft.openwatch.action.DISCONNECTED" };
	}

	public static class WidgetLocker
	{
		public static final String[] actions = { "com.teslacoilsw.widgetlocker.intent.LOCKED", "com.teslacoilsw.widgetlocker.intent.UNLOCKED" };
	}

	public static class RedditNotify
	{
		public static final String[] actions = { "com.gray101.redditnotify.NEW_MESSAGE", "com.gray101.redditnotify.NEW_MODMAIL" };
	}

	public static class Screebl
	{
		/**
		 * Two packages share the single action below; unlike the other classes there is no
		 * per-option array to index.
		 */
		public static final String[] packages = { "com.keyes.screebl", "com.keyes.screebl.lite" };
		public static final String action = "com.keyes.screebl.action.STATE_CHANGED";
	}
}
