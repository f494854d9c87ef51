/*
 * Tests the list-item editor activity under Robolectric. Each test builds the editor from an
 * intent that carries a packed SubAction, drives its widgets, and unpacks the SubAction the editor
 * returns. open builds that intent, and result checks for RESULT_OK before it reads the returned
 * bundle. pick runs the picker activity the editor started and feeds the picker's result back, so
 * the editor handles it as it would a real picker. pick has to follow straight after the click
 * that started the picker, because it takes the editor's next started activity.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListItemEditTest {
    /**
     * Builds a selected item labelled Home with a custom icon and the given action code, packed
     * under "item". When showSelect is false, the editor hides its selection row (row 3).
     */
    private static Intent open(int actionCode, boolean showSelect) {
        SubAction item = new SubAction();
        item.setLabel("Home");
        item.setIcon(new ActionArgs(null, "cust_circle"));
        item.setAction(new TaskAction(actionCode));
        // The item starts selected so each test can see whether the returned item keeps the
        // selection or clears it.
        item.select();
        return new Intent(RuntimeEnvironment.getApplication(), ListItemEdit.class)
                .putExtra("item", item.pack(0).toBundle()).putExtra("showSelect", showSelect);
    }

    /**
     * The result code is asserted first, so a cancelled editor fails here rather than when its
     * result intent is read.
     */
    private static SubAction result(Activity a) {
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new SubAction(new ParamReader(shadowOf(a).getResultIntent().getBundleExtra("item")));
    }

    /** Starts what the editor opened, with the intent it sent, and hands the picker's result back. */
    private static <T extends Activity> T pick(Activity editor, Class<T> picker, java.util.function.Consumer<T> choose) {
        // getNextStartedActivity removes the intent from the queue, so a second pick after the
        // same click would find nothing.
        Intent request = shadowOf(editor).getNextStartedActivity();
        assertEquals(picker.getName(), request.getComponent().getClassName());
        // The picker gets the exact intent the editor sent, so it sees the same extras, such as
        // the current action it should mark.
        T p = Robolectric.buildActivity(picker, request).setup().get();
        choose.accept(p);
        // receiveResult matches the result to the request intent and delivers the picker's code
        // and data to the editor's onActivityResult.
        shadowOf(editor).receiveResult(request, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        return p;
    }

    @Test
    public void openEditRecreateBack() {
        // Code 16 is expected to show as "Lock Device", and showSelect true keeps row 3 visible.
        ActivityController<ListItemEdit> c = Robolectric.buildActivity(ListItemEdit.class, open(16, true)).setup();
        ListItemEdit e = c.get();
        // Arrays are indexed by row: 0 label, 1 icon, 2 action, 3 selected.
        assertEquals("Home", e.argEdits[0].getText().toString());
        assertNotNull(e.argImages[1].getDrawable());
        assertEquals("Lock Device", e.argTexts[2].getText().toString());
        assertTrue(e.argCheckBoxes[3].isChecked());

        e.argEdits[0].setText("Work");
        e.argCheckBoxes[3].setChecked(false);
        // recreate() destroys and rebuilds the activity, so "Work" and the unchecked box can only
        // survive through saved instance state, because the intent still says Home and selected.
        e = c.recreate().get();
        assertEquals("Work", e.argEdits[0].getText().toString());
        assertFalse(e.argCheckBoxes[3].isChecked());

        // Back returns RESULT_OK with the edits, and the untouched action and icon keep the values
        // the item was opened with.
        e.onBackPressed();
        SubAction item = result(e);
        assertEquals("Work", item.getLabel());
        assertFalse(item.isSelected());
        assertEquals(16, item.getAction().getCode());
        assertEquals("cust_circle", item.getIcon().getValue());

        // With no extras the editor has no item to edit, and menu item 6 is expected to finish it
        // as cancelled.
        ListItemEdit cancelled = Robolectric.buildActivity(ListItemEdit.class).setup().get(); // as Main opens it
        shadowOf(cancelled).clickMenuItem(6);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void actionAndIconResults() {
        ListItemEdit e = Robolectric.buildActivity(ListItemEdit.class, open(16, false)).setup().get();
        assertEquals(View.GONE, e.argRows[3].getVisibility());

        e.argActionButtons[2].performClick();
        // The action picker should have the current action checked. The loop then clicks the row
        // whose text is "Say", so the test does not depend on list order.
        pick(e, ActionEdit.class, a -> {
            ListView list = (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Lock Device", list.getItemAtPosition(list.getCheckedItemPosition()));
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i).equals("Say"))
                    list.performItemClick(null, i, i);
        });
        assertEquals("Say", e.argTexts[2].getText().toString());

        e.argIconButtons[1].performClick();
        // The image picker's views carry icon names as tags, so clicking the view tagged
        // cust_square picks that icon.
        pick(e, ImageSelect.class, s -> ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0).findViewWithTag("cust_square").performClick());

        e.onBackPressed();
        SubAction item = result(e);
        // Picking "Say" above is expected to store action code 559.
        assertEquals(559, item.getAction().getCode());
        assertTrue(item.isSelected()); // its row hidden, the selection stays
        assertEquals("cust_square", item.getIcon().getValue());
    }

    @Test
    public void missingPluginOpensNoEditor() {
        // The plugin code is opened before any plugin is installed, so the editor has no name for
        // it.
        ListItemEdit e = Robolectric.buildActivity(ListItemEdit.class, open(ActionTable.FIRST_PLUGIN_CODE, true)).setup().get();

        assertEquals("Action ?", e.argTexts[2].getText().toString());
        e.argActionButtons[2].performClick();
        assertEquals("Missing Plugin", ShadowToast.getTextOfLatestToast());
        // The null start confirms that no editor was queued, which the toast by itself would not
        // show.
        assertNull(shadowOf(e).getNextStartedActivity());

        // once installed, the editor finds the plugin by itself: its name shows and ActionEdit opens
        TaskerEventTest.addPlugin(RuntimeEnvironment.getApplication(), ConditionStore.ConditionKind.Action, "com.plug", "Plug");
        // A fresh editor is built after addPlugin, so its lookup runs with the plugin in place.
        e = Robolectric.buildActivity(ListItemEdit.class, open(ActionTable.FIRST_PLUGIN_CODE, true)).setup().get();
        assertEquals("Plug", e.argTexts[2].getText().toString());
        e.argActionButtons[2].performClick();
        assertEquals(ActionEdit.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
    }
}
