package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * A list to pick one item from. A pick sends message 1 with the item's value as "text"; back
 * sends nothing.
 */
public class SelectionDialog extends HandlerDialogFragment
{
	public SelectionDialog()
	{
	}

	@SuppressLint("ValidFragment")
	public SelectionDialog(Handler handler)
	{
		super(handler);
	}

	public static SelectionDialog create(Context context, Handler handler, int titleRes)
	{
		SelectionDialog dialog = new SelectionDialog(handler);
		Bundle args = new Bundle();
		args.putString("title", ResourceUtil.getString(context, titleRes));
		dialog.setArguments(args);
		return dialog;
	}

	/** labels are shown; values are what a pick reports, index for index. */
	public SelectionDialog setItems(String[] labels, String[] values)
	{
		getArguments().putStringArray("labels", labels);
		getArguments().putStringArray("values", values);
		return this;
	}

	public void show(Activity activity)
	{
		show(activity, "SelectionDialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		restoreState(savedInstanceState);
		final String[] values = getArguments().getStringArray("values");
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString("title"))
			.setItems(getArguments().getStringArray("labels"), (d, which) -> {
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("text", values[which]);
				msg.sendToTarget();
			})
			.create();
	}
}
