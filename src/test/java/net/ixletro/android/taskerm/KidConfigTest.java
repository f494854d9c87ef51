/*
 * Robolectric tests that drive the KidConfig screen. Each test hands it a flattened project as
 * bytes in the intent extra "d", edits its fields, presses back and reads the AppConfig it returns
 * as a flattened string in the result extra "b". setUp makes the RxJava IO scheduler run work at
 * once, and tearDown resets it. open, extras and back end by idling the main looper, because the
 * screen posts its load and its dialogs there. back returns null whenever the screen refuses to
 * finish, which lets the validation tests assert the toast or dialog that appears instead.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KidConfigTest {
    /**
     * Indices into the screen's per-argument arrays (argEdits, argRows, argButtons,
     * argCheckBoxes). One index picks the edit, row, button or checkbox belonging to the same
     * argument.
     */
    private static final int PKG = 0, VERNAME = 1, TASK = 3, XADV = 4, MIN = 5, TARGET = 6, DEBUG = 7;

    @Before
    public void setUp() {
        // the screen loads off the main thread: run that work at once
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // Clears whichever IO handler the test installed, whether trampoline or TestScheduler, so
        // it cannot leak into the next test.
        RxJavaPlugins.reset();
    }

    /** The test project, with config (if any) stored as the project's app config. */
    private String data(AppConfig config) throws Exception {
        // The resource is looked up relative to this class's package, so kid_project.xml must sit
        // beside the test in the same package path.
        try (InputStream in = getClass().getResourceAsStream("kid_project.xml")) {
            ParamReader data = ParamReader.unflatten(new String(CommonUtil.readBytes(in), "UTF-8"));
            if (config != null)
                data.readArg("proj0").putParams("kid", config.pack(0));
            // Flattening gives back the single string form that open turns into bytes for the
            // intent.
            return data.flatten();
        }
    }

    private KidConfig open(AppConfig config) throws Exception {
        Intent intent = new Intent().putExtra("d", LocalFileUtil.toBytes(data(config)));
        // setup() runs the whole create-start-resume sequence, so the load has already been
        // requested by the time get() returns.
        KidConfig k = Robolectric.buildActivity(KidConfig.class, intent).setup().get();
        // Drains the main looper so the loaded values are in the views before the caller asserts
        // on them.
        idle();
        return k;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Version name "1.0" and task id 1 are fixed. Permissions are added in the order given, which
     * is the order their "=" rows show up in extras.
     */
    private static AppConfig config(String pkg, int min, int target, boolean debug, String... permissions) {
        AppConfig c = new AppConfig();
        c.setPackageName(pkg);
        c.setVersionName("1.0");
        c.setTaskId(1);
        c.setMinSdk(min);
        c.setTargetSdk(target);
        c.setDebug(debug);
        for (String p : permissions)
            c.addPermission(p);
        return c;
    }

    /** The extra rows: "#label" headings, "label+/-" feature rows (ticked, enabled), "=text" edits, "+". */
    private static List<String> extras(KidConfig k) {
        List<String> rows = new ArrayList<>();
        // A heading is tested first, then a feature checkbox, then an edit, and a row with none of
        // these is the plus row. For example, a ticked and enabled Telephony row reads
        // "Telephony+e", and an unticked disabled one reads "Telephony-".
        for (int i = 0; i < k.extrasContainer.getChildCount(); i++) {
            View row = k.extrasContainer.getChildAt(i);
            CheckBox box = row.findViewById(R.id.feature_checkbox);
            if (row.findViewById(R.id.label) != null)
                rows.add("#" + ((TextView) row.findViewById(R.id.label)).getText());
            else if (box != null)
                rows.add(((TextView) row.findViewById(R.id.feature_label)).getText() + (box.isChecked() ? "+" : "-") + (box.isEnabled() ? "e" : ""));
            else if (row.findViewById(R.id.edittext) != null)
                rows.add("=" + ((EditText) row.findViewById(R.id.edittext)).getText());
            else
                rows.add("+");
        }
        return rows;
    }

    private static AppConfig back(KidConfig k) {
        k.onBackPressed();
        idle();
        // A screen still open after back means it showed a toast or a confirmation dialog instead
        // of returning a result.
        if (!k.isFinishing())
            return null;
        Intent result = shadowOf(k).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
        // The result string is unflattened and wrapped into a fresh AppConfig, so the asserts see
        // exactly what the screen sent back.
        return new AppConfig(ParamReader.unflatten(result.getStringExtra("b")));
    }

    @Test
    public void openEditAndBack() throws Exception {
        KidConfig k = open(null);

        // With no stored config, package and task start empty and both SDK levels start at 21.
        assertEquals("", k.argEdits[PKG].getText().toString());
        assertEquals("21", k.argEdits[MIN].getText().toString());
        assertEquals("21", k.argEdits[TARGET].getText().toString());
        assertEquals("", k.argEdits[TASK].getText().toString());
        assertEquals(View.VISIBLE, k.argRows[TASK].getVisibility());
        assertEquals(Arrays.asList("#Required Features", "Telephony+e", "#Required Permissions", "Send Sms+",
                "#Extra Permissions", "+"), extras(k));

        // the task picker lists the project's tasks by name
        k.argButtons[TASK].performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Alert", picker.getListView().getAdapter().getItem(0));
        // Item 1 is "Start". Picking it fills the task field by name, and the returned config
        // later carries task id 1.
        shadowOf(picker).clickOnItem(1);
        idle();
        assertEquals("Start", k.argEdits[TASK].getText().toString());

        k.argEdits[PKG].setText("com.example.shop");
        k.argEdits[VERNAME].setText("2.1");
        k.argEdits[TARGET].setText("30");
        k.argCheckBoxes[DEBUG].setChecked(true);
        // Child 5 is the "+" row, as the list asserted above shows (two headings, one feature, one
        // permission, one heading, then "+"). Clicking it inserts an empty edit at index 5 and
        // pushes "+" to index 6.
        ViewGroup plus = (ViewGroup) k.extrasContainer.getChildAt(5);
        plus.findViewById(R.id.button_plus).performClick();
        ((EditText) k.extrasContainer.getChildAt(5).findViewById(R.id.edittext)).setText("android.permission.VIBRATE");

        AppConfig c = back(k);
        assertEquals("com.example.shop", c.getPackageName());
        assertEquals("2.1", c.getVersionName());
        assertEquals(1, c.getTaskId());
        // Min was not edited, so it keeps the default 21 while target takes the typed 30.
        assertEquals(21, c.getMinSdk());
        assertEquals(30, c.getTargetSdk());
        assertTrue(c.isDebug());
        assertTrue(c.getFeature("android.hardware.telephony"));
        // Only the typed extra permission comes back here. The ticked "Send Sms" row under
        // Required Permissions does not appear in getPermissions.
        assertEquals(Arrays.asList("android.permission.VIBRATE"), c.getPermissions());
    }

    @Test
    public void recreatedWhileLoadingKeepsData() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> new TestScheduler()); // the load hasn't run yet
        Intent intent = new Intent().putExtra("d", LocalFileUtil.toBytes(data(config("com.a.b", 21, 21, false))));
        Bundle saved = new Bundle();
        // State is saved while the load is still queued on the TestScheduler, so the bundle has to
        // carry the intent's data by itself.
        Robolectric.buildActivity(KidConfig.class, intent).setup().saveInstanceState(saved);

        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The new activity gets an empty intent, so the package name it shows can only have come
        // from the saved bundle.
        KidConfig k = Robolectric.buildActivity(KidConfig.class, new Intent()).setup(saved).get();
        idle();
        assertEquals("com.a.b", k.argEdits[PKG].getText().toString());
    }

    @Test
    public void packageNameRule() throws Exception {
        KidConfig k = open(config("com.a.b", 21, 21, false));
        // Every entry is rejected: an upper-case first letter, a single segment, a name under
        // net.ixletro, a segment starting with a digit, and empty segments at the start, middle or
        // end.
        for (String bad : new String[] { "Com.x", "app", "net.ixletro.x", "com.123", "com..x", ".com.x", "com.x." }) {
            k.argEdits[PKG].setText(bad);
            assertNull(bad, back(k));
            assertEquals("Invalid package name", ShadowToast.getTextOfLatestToast());
        }

        // another package of an existing config asks first; no puts the old name back
        k.argEdits[PKG].setText("com.c_2.d");
        // A valid new name for an existing config does not finish the screen; it opens a
        // confirmation dialog first.
        assertNull(back(k));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("com.a.b", k.argEdits[PKG].getText().toString());

        k.argEdits[PKG].setText("com.c_2.d");
        assertNull(back(k));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(k.isFinishing());
        assertEquals("com.c_2.d", new AppConfig(ParamReader.unflatten(shadowOf(k).getResultIntent().getStringExtra("b"))).getPackageName());
    }

    @Test
    public void versionRules() throws Exception {
        // a stored target below the min shows as the min
        KidConfig k = open(config("com.a.b", 26, 24, false));
        assertEquals("26", k.argEdits[MIN].getText().toString());
        assertEquals("26", k.argEdits[TARGET].getText().toString());

        // Each row gives min, target and the expected toast. An empty min counts as too small, and
        // the target is checked against the entered min, so target 22 under min 23 reports minimum
        // 23.
        String[][] cases = {
                { "20", "30", "Min Android Version: value too small, minimum 21" },
                { "", "30", "Min Android Version: value too small, minimum 21" },
                { "23", "22", "Target Android Version: value too small, minimum 23" },
        };
        for (String[] c : cases) {
            k.argEdits[MIN].setText(c[0]);
            k.argEdits[TARGET].setText(c[1]);
            assertNull(back(k));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }

        k.argEdits[MIN].setText("23");
        k.argEdits[TARGET].setText("23");
        AppConfig c = back(k);
        assertEquals(23, c.getMinSdk());
        assertEquals(23, c.getTargetSdk());
    }

    @Test
    public void permissionRows() throws Exception {
        String storage = "android.permission.WRITE_EXTERNAL_STORAGE";
        KidConfig k = open(config("com.a.b", 21, 21, true, "android.permission.NFC", storage));
        // The storage permission appears twice: as the ticked "Write External Storage" row under
        // Required Permissions, and as a typed row under Extra Permissions.
        assertEquals(Arrays.asList("#Required Features", "Telephony+e", "#Required Permissions", "Send Sms+",
                "Write External Storage+", "#Extra Permissions", "=android.permission.NFC", "=" + storage, "+"), extras(k));
        // Extra rows start hidden until the expert checkbox is ticked.
        assertEquals(View.GONE, k.extrasContainer.getVisibility());

        // the expert toggle shows the rows and is kept for the next opening
        k.argCheckBoxes[XADV].performClick();
        assertEquals(View.VISIBLE, k.extrasContainer.getVisibility());
        // A second, freshly opened screen with no config already shows the rows, so the toggle is
        // stored outside the single activity.
        assertEquals(View.VISIBLE, open(null).extrasContainer.getVisibility());

        // minus drops a row; plus adds an empty one above itself
        k.extrasContainer.getChildAt(6).findViewById(R.id.button_minus).performClick();
        k.extrasContainer.getChildAt(7).findViewById(R.id.button_plus).performClick();
        // Removing the NFC row at child 6 moves storage to 6 and "+" to 7. Pressing "+" at 7 then
        // leaves storage, an empty edit, and "+".
        assertEquals(Arrays.asList("=" + storage, "=", "+"), extras(k).subList(6, 9));

        // a debug app keeps the storage permission; the feature unticked stays unticked
        ((CheckBox) k.extrasContainer.getChildAt(1).findViewById(R.id.feature_checkbox)).setChecked(false);
        AppConfig c = back(k);
        // The empty edit row added above does not add anything to the returned permissions.
        assertEquals(Arrays.asList(storage), c.getPermissions());
        assertFalse(c.getFeature("android.hardware.telephony"));

        // without debug, a project that needs no storage drops it
        k = open(config("com.a.b", 21, 21, false, storage));
        // No "Write External Storage" row sits under Required Permissions here, so the extra
        // heading starts at index 4 instead of 5.
        assertEquals(Arrays.asList("#Extra Permissions", "=" + storage, "+"), extras(k).subList(4, 7));
        assertFalse(back(k).hasPermissions());
        assertTrue(k.isFinishing());
    }
}
