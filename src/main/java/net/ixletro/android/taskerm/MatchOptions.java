package net.ixletro.android.taskerm;

/**
 * The choices of a timer event's type; Any accepts every type. The order is that of the
 * timer_types array.
 */
public class MatchOptions
{
	public enum Choice { Start, Pause, Stop, Update, Any }
}
