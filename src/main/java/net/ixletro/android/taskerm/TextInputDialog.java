/*
 * Builds an AlertDialog around a TextView, or an EditText when flag 1 is set, configured entirely
 * from the fragment's argument Bundle. The static factories turn resource ids or strings into that
 * Bundle: "title", "text", "flags", the optional button labels "pos", "neg" and "neut", plus
 * "hint" and "selfrom". onCreateDialog restores state, builds and wraps the view, applies IME
 * flags and adds only the buttons whose labels exist. Results go back to the handler as messages:
 * what 0, 1 or 2 for positive, negative or neutral, and 99 for back-cancel. Flags 0x40 and 0x80
 * suppress the negative and cancel messages.
 */
package net.ixletro.android.taskerm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TextInputDialog extends HandlerDialogFragment
{
	/**
	 * Cancel is reported as 99 so the caller can tell it apart from the negative button (1); flag
	 * 0x80 silences it.
	 */
	@Override
	public void onCancel(final DialogInterface di)
	{
		// user back button
		if (handler != null && (currentFlags() & 0x80) == 0)
			handler.sendEmptyMessage(99);
	}

	// optional fields in arguments:
	//    string text - edit contents or display message
	//    string pos  - positive button label
	//    string neg  - negative button label
	//    string neut - neutral button label
	//    int selfrom - selection start index

	public TextInputDialog()
	{
	}

	public static void showResource(final Activity ed, Handler handler, final int text_rid)
	{
		createFromResources(
			ed, handler, -1, ResourceUtil.getString(ed, text_rid),
			R.string.button_label_ok, R.string.button_label_cancel, -1, 0
		).show(ed);
	}

	public static void showText(final Activity ed, Handler handler, String text)
	{
		createFromResources(
			ed, handler, -1,
			text,
			R.string.button_label_ok, R.string.button_label_cancel, -1, 0
		).show(ed);
	}

	public static void showResource(final Activity ed, Handler handler, int title_rid, String text)
	{
		createFromResources(ed, handler, title_rid, text, R.string.button_label_ok, R.string.button_label_cancel, -1, 0)
			.show(ed);
	}

	/**
	 * A resource id of -1 means leave it out. The string becomes null, createFromStrings puts no
	 * key for it, and that button is never added. Example: neut_id -1 gives no "neut" key, so
	 * there is no neutral button.
	 */
	public static TextInputDialog createFromResources(
		final Context c, Handler handler, final int title_res_id, final String text,
		final int pos_id, final int neg_id, final int neut_id, final int flags)
	{
		return createFromStrings(
			handler, title_res_id == -1 ? null : ResourceUtil.getString(c, title_res_id), text,
			pos_id == -1 ? null : ResourceUtil.getString(c, pos_id),
			neg_id == -1 ? null : ResourceUtil.getString(c, neg_id),
			neut_id == -1 ? null : ResourceUtil.getString(c, neut_id),
			flags
		);
	}

	public static TextInputDialog createFromStrings(Handler handler, String title, String text,
													String pos, String neg, String neut, int flags)
	{
		// A null handler falls back to HandlerDialogFragment's default handler.
		TextInputDialog dialog = new TextInputDialog(handler != null ? handler : HandlerDialogFragment.getDefaultHandler());
		Bundle args = buildArguments(title, text, flags);
		if (pos != null) args.putString("pos", pos);
		if (neg != null) args.putString("neg", neg);
		if (neut != null) args.putString("neut", neut);
		dialog.setArguments(args);
		return dialog;
	}

	public static Bundle buildArguments(String title, String text, int flags)
	{
		Bundle b = new Bundle();
		// The title is stored even when null; applyTitle skips a null title.
		b.putString("title", title);
		if (text != null) b.putString("text", text);
		b.putInt("flags", flags);
		return b;
	}

	@SuppressLint("ValidFragment")
	public TextInputDialog(Handler caller)
	{
		super(caller);
	}

	// subclasses must implement passing to setupTextView() so that CAT2 can pass pre-saved args
	// when Tasker reloads form
	protected TextView createTextView(Bundle args)
	{
		// The base version builds from getArguments(), not from the bundle passed in, which
		// onCreateDialog fills with saved state.
		return setupTextView(getActivity(), getArguments());
	}

	public static TextView setupTextView(final Activity activity, final Bundle args)
	{
		String text = args.getString("text");
		Logger.logBundle("setupTextView args", args);

		final int flags = args.getInt("flags");

		// Flag bits used below: 1 editable, 2 autolink, 4 HTML, 8 select all, 0x10 multiline edit,
		// 0x200 left gravity, 0x800 password, and 0x100/0x400/0x1000/0x2000 for the input type.
		final boolean edit = (flags & 1) > 0;

		TextView tv = edit ? new EditText(activity) : new TextView(activity);

		if ((flags & 0x200) > 0)
			tv.setGravity(Gravity.LEFT);

		if (edit)
			tv.addTextChangedListener(new TextWatcher()
                                      {
                                          public void afterTextChanged(Editable s)
                                          {
                                              // Edits are written back into the same args bundle,
                                              // so a later build from it shows the edited text.
                                              // The watcher is attached before the initial
                                              // setText, so that call fires it too. With flag 4
                                              // the stored "text" then becomes the rendered text,
                                              // not the HTML source.
                                              args.putString("text", s.toString());
                                          }

                                          public void beforeTextChanged(CharSequence s, int start, int before, int after)
                                          {
                                          }

                                          public void onTextChanged(CharSequence s, int start, int before, int count)
                                          {
                                          }
                                      }
			);

		if (text != null)
		{
			if ((flags & 4) > 0)
				tv.setText(Html.fromHtml(text));
			else
				tv.setText(text);
		}

		if ((flags & 2) > 0)
			tv.setAutoLinkMask(Linkify.ALL);

		if (args.containsKey("hint"))
			tv.setHint(args.getString("hint"));

		// Only the first matching bit counts. Example: flags 0x1100 gives a number field, not
		// capitalised words. With none of these bits set the field is plain text without
		// suggestions.
		int input_type =
			((flags & 0x1000) > 0) ? InputType.TYPE_CLASS_NUMBER :
			((flags & 0x2000) > 0) ? InputType.TYPE_CLASS_PHONE :
			((flags & 0x100) > 0) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS :
			((flags & 0x400) > 0) ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS :
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

		CommonUtil.setInputType(tv, input_type);

		// Masks the input and keeps the IME out of fullscreen mode, where the typed text would
		// otherwise be shown.
		if ((flags & 0x800) > 0)
		{
			tv.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

			tv.setTransformationMethod(new PasswordTransformationMethod()
                                       {
                                       });
		}

		// Selects from selfrom to the end. This needs flag 1, because the view is cast to
		// EditText.
		if (args.containsKey("selfrom"))
		{
			((EditText) tv).setSelection(args.getInt("selfrom"), tv.length());
		}

		if (edit)
		{
			// Flag 8 selects everything so that typing replaces it. Otherwise the caret goes to
			// the end, unless selfrom set the selection.
			if ((flags & 0x10) > 0) tv.setSingleLine(false);
			if ((flags & 8) > 0)
				((EditText) tv).selectAll();
			else if (!args.containsKey("selfrom"))
				((EditText) tv).setSelection(tv.length());
		}
		else
		{
			// A read-only display is allowed to grow to many lines; wrapInScrollView provides the
			// scrolling.
			tv.setMaxLines(9999);
			tv.setSingleLine(false);
		}

		return tv;
	}

	protected void addNegativeButton(AlertDialog.Builder adb)
	{
		attachNegativeButton(adb, new DialogInterface.OnClickListener()
							 {
								 public void onClick(DialogInterface dialog, int which)
								 {
									 // Sends 1 only when flag 0x40 is clear.
									 if (handler != null && (currentFlags() & 0x40) == 0)
										 handler.sendEmptyMessage(1);
								 }
							 }
		);
	}

	/**
	 * With no "neg" label no negative button is added, so the listener is never wired.
	 */
	protected void attachNegativeButton(AlertDialog.Builder adb, DialogInterface.OnClickListener listen)
	{
		String neg_label = getArguments().getString("neg");
		if (neg_label != null)
			adb.setNegativeButton(neg_label, listen);
	}

	protected void addPositiveButton(AlertDialog.Builder adb, final TextView tv)
	{
		attachPositiveButton(adb, tv, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Sends 0 with the text as shown at click time.
				sendText(0, tv.getText().toString());
			}
		});
	}

	protected void attachPositiveButton(AlertDialog.Builder adb, final TextView tv,
										DialogInterface.OnClickListener listen)
	{
		String pos_label = getArguments().getString("pos");
		if (pos_label != null)
			adb.setPositiveButton(pos_label, listen);
	}

	private void addNeutralButton(AlertDialog.Builder adb, final TextView tv)
	{
		String neut_label = getArguments().getString("neut");
		if (neut_label != null)
			adb.setNeutralButton(neut_label, new DialogInterface.OnClickListener()
                                 {
                                     public void onClick(DialogInterface dialog, int which)
                                     {
                                         // Sends 2 with the current text.
                                         sendText(2, tv.getText().toString());
                                     }
                                 }
			);
	}

	protected void applyFlags(final TextView tv)
	{
		applyInputFlags(getActivity(), tv, currentFlags());
	}

	public static void applyInputFlags(Activity activity, TextView textView, int flags)
	{
		// Flag 0x20 gives a multiline field a Done action. It casts to EditText, so it expects
		// flag 1.
		if ((flags & 0x20) > 0)
			InputUtil.applyImeActionDoneForMultiline(activity, (EditText) textView, true, -1, -1L);
	}

	public static int getFlags(Bundle b)
	{
		return b.getInt("flags");
	}

	private int currentFlags()
	{
		return getFlags(getArguments());
	}

	protected void applyTitle(AlertDialog.Builder adb)
	{
		String title = getArguments().getString("title");
		if (title != null)
			adb.setTitle(title);
	}

	protected ScrollView wrapInScrollView(TextView tv)
	{
		ScrollView sv = new ScrollView(getActivity());
		sv.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		applyPadding(sv, 20);
		return sv;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// State is restored before any view or button is built from it.
		restoreState(savedInstanceState);

		TextView tv = createTextView(savedInstanceState);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		applyTitle(adb);
		adb.setView(wrapInScrollView(tv));

		// Runs after the view exists, because it changes IME behaviour on that view.
		applyFlags(tv);

		addPositiveButton(adb, tv);
		addNegativeButton(adb);
		addNeutralButton(adb, tv);

		return adb.create();
	}

	protected Message buildTextMessage(final int button, final String text)
	{
		return obtainTextMessage(handler, button, text);
	}

	public static Message obtainTextMessage(Handler handler, int button, String text)
	{
		// The message comes from the handler's own pool, so it targets that handler. "trim_text"
		// holds the trimmed copy, e.g. "  abc " gives "abc". The text must be non-null for trim().
		Message msg = handler.obtainMessage();
		msg.what = button;
		Bundle b = new Bundle();
		b.putString("text", text);
		b.putString("trim_text", text.trim());
		msg.setData(b);
		return msg;
	}

	private void sendText(final int button, final String text)
	{
		// With no handler the result is dropped.
		if (handler != null)
			handler.sendMessage(buildTextMessage(button, text));
	}

	public static void putHint(Context c, Bundle b, int hint_res_id)
	{
		// Read back by setupTextView as the field's hint.
		b.putString("hint", ResourceUtil.getString(c, hint_res_id));
	}

	/**
	 * Writes into the existing arguments, so it must be called after a factory has set them and
	 * before the dialog view is built.
	 */
	public TextInputDialog setHint(Context c, int hint_res_id)
	{
		putHint(c, getArguments(), hint_res_id);
		return this;
	}

	public void show(Activity activity)
	{
		// Every dialog shown this way uses the fragment tag "textbox".
		show(activity, "textbox");
	}
}
