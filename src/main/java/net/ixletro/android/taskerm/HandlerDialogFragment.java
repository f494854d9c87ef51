package net.ixletro.android.taskerm;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * A dialog fragment that reports its result to a Handler. A dialog the system re-creates has lost
 * its caller's handler and reports to the default handler, which only logs.
 */
public class HandlerDialogFragment extends DialogFragment
{
	private static Handler defaultHandler;

	protected Handler handler;

	public HandlerDialogFragment()
	{
	}

	public HandlerDialogFragment(Handler handler)
	{
		this.handler = handler;
	}

	public static synchronized Handler getDefaultHandler()
	{
		if (defaultHandler == null)
			defaultHandler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					Logger.debug("HandlerDialogFragment", "no handler for message " + msg.what);
				}
			};
		return defaultHandler;
	}

	protected void restoreState(Bundle savedInstanceState)
	{
		if (handler == null)
			handler = getDefaultHandler();
	}

	/**
	 * Pads all four sides by dp density-independent pixels.
	 */
	protected void applyPadding(View v, int dp)
	{
		int px = Math.round(dp * v.getResources().getDisplayMetrics().density);
		v.setPadding(px, px, px, px);
	}

	public void show(Activity activity, String tag)
	{
		show(activity.getFragmentManager(), tag);
	}
}
