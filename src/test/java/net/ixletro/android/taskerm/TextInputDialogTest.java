/*
 * Drives TextInputDialog inside a Robolectric activity and records what it sends back through a
 * main-looper Handler. Tests create the dialog from strings or resources with an int of flags,
 * show it, and idle the looper. Idling is what lets the fragment transaction, the click and the
 * message delivery all complete. The dialog body is a ScrollView whose first child is either a
 * read-only TextView or an EditText, depending on the flags. Each button result is read from the
 * recorded what codes and the data Bundle.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextInputDialogTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<Integer> whats = new ArrayList<>();
    private Bundle lastData;
    /**
     * Records every message's what code in order and keeps the last data bundle, so a test can
     * check both the sequence and the last payload.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
            lastData = msg.getData();
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    /**
     * Runs everything queued on the main looper; without this, dialogs would not be shown yet and
     * handler messages would not have arrived.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog show(TextInputDialog d) {
        d.show(activity);
        idle();
        return (AlertDialog) d.getDialog();
    }

    private AlertDialog show(int flags) {
        // Fixed title, text "hello" and the three button labels, so only the flags change between
        // calls.
        return show(TextInputDialog.createFromStrings(handler, "Title", "hello", "OK", "No", "Later", flags));
    }

    private static TextView textView(AlertDialog d) {
        // The dialog's view is a ScrollView wrapping the single text view, which is why child 0 is
        // taken.
        return (TextView) ((ScrollView) shadowOf(d).getView()).getChildAt(0);
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    @Test
    public void typeAndOk() {
        // The title comes from a string resource; the positive button sends what 0 with both the
        // raw and the trimmed text and then dismisses the dialog.
        AlertDialog d = show(TextInputDialog.createFromResources(activity, handler, R.string.button_label_cancel, "",
                R.string.button_label_ok, R.string.button_label_cancel, -1, 1));
        assertEquals("Cancel", shadowOf(d).getTitle().toString());
        textView(d).setText(" 12 ");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(0), whats);
        assertEquals(" 12 ", lastData.getString("text"));
        assertEquals("12", lastData.getString("trim_text"));
        assertFalse(d.isShowing());
    }

    @Test
    public void readOnlyTextHtmlAndLinks() {
        // showText adds the fragment under the tag "textbox". It shows a read-only TextView with
        // an empty title and OK/Cancel buttons, and hides the neutral button.
        TextInputDialog.showText(activity, handler, "plain");
        idle();
        AlertDialog d = (AlertDialog) ((TextInputDialog) activity.getFragmentManager().findFragmentByTag("textbox")).getDialog();
        TextView tv = textView(d);
        assertFalse(tv instanceof EditText);
        assertEquals("plain", tv.getText().toString());
        assertEquals("", shadowOf(d).getTitle().toString());
        assertEquals("OK", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNotEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // Flag 4 renders the text as HTML, giving one bold span over "big"; flag 2 turns URLs into
        // link spans.
        tv = textView(show(TextInputDialog.createFromStrings(handler, null, "<b>big</b>", "OK", null, null, 4)));
        assertEquals("big", tv.getText().toString());
        assertEquals(1, ((Spanned) tv.getText()).getSpans(0, 3, StyleSpan.class).length);

        tv = textView(show(TextInputDialog.createFromStrings(handler, null, "see https://example.org", "OK", null, null, 2)));
        assertEquals("https://example.org", ((Spanned) tv.getText()).getSpans(0, tv.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void editFlags() {
        EditText et = (EditText) textView(show(1));
        // Flag 1 makes the text editable, with no suggestions and the cursor at the end (5, the
        // length of "hello").
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, et.getInputType());
        assertEquals(5, et.getSelectionStart());
        assertEquals(5, et.getSelectionEnd());

        // Flag 8 selects all of the text, 0 to 5.
        et = (EditText) textView(show(1 | 8));
        assertEquals(0, et.getSelectionStart());
        assertEquals(5, et.getSelectionEnd());

        TextInputDialog sel = TextInputDialog.createFromStrings(handler, null, "hello", "OK", null, null, 1)
                .setHint(activity, R.string.button_label_ok);
        // The "selfrom" argument sets the selection start, and the selection runs to the end.
        sel.getArguments().putInt("selfrom", 2);
        et = (EditText) textView(show(sel));
        assertEquals("OK", et.getHint().toString());
        assertEquals(et.length(), et.getSelectionEnd());
        assertEquals(2, et.getSelectionStart());

        // the first matching input type flag wins
        assertEquals(InputType.TYPE_CLASS_NUMBER, textView(show(1 | 0x1000 | 0x2000)).getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, textView(show(1 | 0x2000 | 0x100)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                textView(show(1 | 0x100 | 0x400)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
                textView(show(1 | 0x400)).getInputType());

        // Flag 0x800 masks the input and turns off fullscreen input.
        et = (EditText) textView(show(1 | 0x800));
        assertTrue(et.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN, et.getImeOptions());

        // 0x10 and 0x20 give a view that shows several lines and offers a Done action, without
        // adding the multi-line input flag.
        et = (EditText) textView(show(1 | 0x10 | 0x20));
        assertTrue(et.getMaxLines() > 1);
        assertEquals(EditorInfo.IME_ACTION_DONE, et.getImeOptions());
        assertEquals(0, et.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    }

    @Test
    public void otherButtonsAndCancel() {
        AlertDialog d = show(1);
        textView(d).setText("x");
        // Neutral sends what 2 along with the text; negative sends 1, and a cancel sends 99.
        click(d, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of(2), whats);
        assertEquals("x", lastData.getString("text"));

        click(show(0), DialogInterface.BUTTON_NEGATIVE);
        show(0).cancel();
        idle();
        assertEquals(List.of(2, 1, 99), whats);

        // Flag 0x40 suppresses the negative-button message and 0x80 the cancel message, so the
        // recorded list stays the same.
        click(show(0x40), DialogInterface.BUTTON_NEGATIVE);
        show(0x80).cancel();
        idle();
        assertEquals(List.of(2, 1, 99), whats);
    }

    @Test
    public void recreationKeepsTypedText() {
        EditText et = (EditText) textView(show(1));
        et.setText("typed");
        // The fragment is looked up by tag in the recreated activity, and the text typed before
        // recreation is expected to be restored.
        controller.recreate();
        idle();
        TextInputDialog again = (TextInputDialog) controller.get().getFragmentManager().findFragmentByTag("textbox");
        assertEquals("typed", textView((AlertDialog) again.getDialog()).getText().toString());
    }
}
