package net.ixletro.android.taskerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver the notification clicked event is received by.
 */
public class ReceiverStaticNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) { Logger.debug("ReceiverStaticNotification", "received " + intent.getAction()); }
}
