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
	
	public boolean isBroadcast() { return enabled; }
	/**
	 * Supported needs both flags, so a flagged but disabled entry is not supported.
	 */
	public boolean isSupported() { return enabled && flagged; }
	
	/**
	 * The data scheme of the intents the event is received by ("sms", "file", "package"), null when none.
	 */
	public String getDataScheme() { return dataScheme; }

	/**
	 * The broadcast action the event is received by, null when none.
	 */
	public String getIntentAction() { return action; }
}
