package net.ixletro.android.taskerm;

public class ArgStatus extends FeatureStateWriter
{
	private String dataScheme, action;
	private boolean enabled, flagged;
	
	public ArgStatus(int code, int nameRes, int category,
			         String tag, String action, String dataScheme,
			         boolean enabled, boolean flagged,
			         Object ... data)
	{
		super(code, nameRes, category, tag, 4, data);
		
		this.dataScheme = dataScheme;
		this.action = action;
		this.enabled = enabled;
		this.flagged = flagged;
	}
	
	public boolean isEnabled() { return enabled; }
	/**
	 * Active needs both flags, so a flagged but disabled entry is not active.
	 */
	public boolean isActive() { return enabled && flagged; }
	
	public String getSubtitle() { return action; }
	/**
	 * The data scheme of the intents the event is received by ("sms", "file", "package"), null when none.
	 */
	public String getDataScheme() { return dataScheme; }

	/**
	 * The broadcast action the event is received by, null when none.
	 */
	public String getIntentAction() { return getSubtitle(); }
	public String getReceiverAction() { return getIntentAction(); }
	public boolean isBroadcast() { return isEnabled(); }
	public boolean isSupported() { return isActive(); }
}
