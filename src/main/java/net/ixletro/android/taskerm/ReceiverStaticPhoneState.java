package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver the phone-state events (offhook, idle, ringing) are received by.
 */
public class ReceiverStaticPhoneState extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) { Logger.debug("ReceiverStaticPhoneState", "received " + intent.getAction()); }
}
