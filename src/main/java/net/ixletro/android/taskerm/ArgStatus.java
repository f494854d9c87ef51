package net.ixletro.android.taskerm;

public class ArgStatus extends FeatureStateWriter
{
	private String title, subtitle;
	private boolean enabled, flagged;
	
	public ArgStatus(int argIndex, int argType, int argPriority,
			         String prefKey, String subtitlePrefKey, String titlePrefKey,
			         boolean enabled, boolean flagged,
			         Object ... data)
	{
		super(argIndex, argType, argPriority, prefKey, 4, data);
		
		// Title and subtitle keep the key arguments exactly as passed. No value is looked up from
		// them here.
		this.title = titlePrefKey;
		this.subtitle = subtitlePrefKey;
		this.enabled = enabled;
		this.flagged = flagged;
	}
	
	public boolean isEnabled() { return enabled; }
	/**
	 * Active needs both flags, so a flagged but disabled entry is not active.
	 */
	public boolean isActive() { return enabled && flagged; }
	
	public String getSubtitle() { return subtitle; }
	public String getTitle() { return title; }

	/**
	 * The broadcast action the event is received by, null when none.
	 */
	public String getIntentAction() { return getSubtitle(); }
	public String getReceiverAction() { return getIntentAction(); }
	public boolean isBroadcast() { return isEnabled(); }
	public boolean isSupported() { return isActive(); }
}
