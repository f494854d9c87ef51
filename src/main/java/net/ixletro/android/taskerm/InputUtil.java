package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Soft keyboard settings for edit boxes.
 */
public class InputUtil
{
	/**
	 * Gives a multi-line edit box the IME Done action, which keyboards otherwise swap for Enter.
	 * Done hides the keyboard when hideKeyboard is set, after hideDelayMs. A maxLines or
	 * hideDelayMs of -1 leaves the line count as it is and hides at once.
	 */
	public static void applyImeActionDoneForMultiline(final Activity activity, final EditText et,
		final boolean hideKeyboard, int maxLines, final long hideDelayMs)
	{
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et.setRawInputType(et.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et.setHorizontallyScrolling(false);
		if (maxLines != -1)
			et.setMaxLines(maxLines);
		et.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_DONE)
				return false;
			if (hideKeyboard)
				v.postDelayed(() -> ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0), Math.max(0, hideDelayMs));
			return true;
		});
	}
}
