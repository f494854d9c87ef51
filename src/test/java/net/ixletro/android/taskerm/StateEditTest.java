/*
 * Tests the state editor activity. open serializes a TaskerState into the "scntxt" extra. Tests
 * then set widget values and press back through onKeyDown, and result rebuilds the returned state,
 * failing unless the editor finished with RESULT_OK. assertRefused presses back and expects the
 * editor to stay open and show a toast, which is how validation failures appear. List pickers are
 * driven through the latest alert dialog, then the main looper is idled so their click handlers
 * finish, while Robolectric shadows supply wifi scans, bonded Bluetooth devices and system
 * features.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StateEditTest {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static StateEdit open(TaskerState state) {
        Intent intent = new Intent(app(), StateEdit.class).putExtra("scntxt", state.serialize(0).toBundle());
        return Robolectric.buildActivity(StateEdit.class, intent).setup().get();
    }

    /**
     * Back goes through onKeyDown, not onBackPressed, so the editor's own key handling decides
     * whether to save or refuse.
     */
    private static void back(StateEdit e) {
        e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static TaskerState result(Activity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The returned bundle is read through a BundleWrapper, the same form the state is rebuilt
        // from elsewhere.
        return new TaskerState(new BundleWrapper(shadowOf(a).getResultIntent().getBundleExtra("scntxt")));
    }

    private static void pickItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // Idling lets anything the dialog click posted run before the test reads the fields.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openEditBack() {
        // State 160 labels its first argument SSID. Only arg 0 is set, so the result shows one
        // kept value and one edited value.
        TaskerState wifi = new TaskerState(160);
        wifi.setStringArg(0, "home*");
        StateEdit e = open(wifi);

        assertEquals("SSID", e.argLabels[0].getText().toString());
        assertEquals("home*", e.argEdits[0].getText().toString());
        // fieldButtons[0] is the SSID picker used in wifiPicker.
        assertEquals(View.VISIBLE, e.fieldButtons[0].getVisibility());
        assertEquals(View.VISIBLE, e.argEdits[2].getVisibility());
        // Active: a special param with yes, no and any, its row hidden on phones
        assertEquals(3, e.argSpinners[3].getCount());
        assertEquals(View.GONE, e.argRows[3].getVisibility());
        assertEquals(View.GONE, e.argRows[4].getVisibility());

        e.argEdits[1].setText("aa:bb*");
        ((CheckBox) e.findViewById(R.id.invert_checkbox)).setChecked(true);
        back(e);

        TaskerState edited = result(e);
        assertEquals(160, edited.getStateCode());
        assertEquals("home*", edited.getStringArg(0).getValue());
        assertEquals("aa:bb*", edited.getStringArg(1).getValue());
        assertTrue(edited.isInverted());
    }

    @Test
    public void helpPagesAreShipped() throws Exception {
        StateEdit e = open(new TaskerState(160));
        // Menu items 9, 10 and 7777 each load a help page into a WebView dialog. The asset prefix
        // is removed and the URL is split at '#' into file and anchor.
        for (int item : new int[] {9, 10, 7777}) {
            shadowOf(e).clickMenuItem(item);
            WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            String[] url = shadowOf(page).getLastLoadedUrl().replace("file:///android_asset/", "").split("#");
            String html = CommonUtil.readString(new InputStreamReader(e.getAssets().open(url[0])));
            // A page passes if it has a closing paragraph tag and, when there is an anchor, an
            // element with that id. For example, "page.html#x" needs id="x" in page.html.
            assertTrue(url[0], html.contains("</p>") && (url.length == 1 || html.contains("id=\"" + url[1] + "\"")));
        }
    }

    private static void assertRefused(StateEdit e, String message) {
        back(e);
        assertFalse(e.isFinishing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void validationRules() {
        // A new state 142 has an empty name argument, so it is refused.
        assertRefused(open(new TaskerState(142)), "Name : zero length string");

        StateEdit battery = open(new TaskerState(140));
        assertEquals(View.VISIBLE, battery.seekBars[1].getVisibility());
        assertEquals(100, battery.seekBars[1].getMax());
        // From 80 is above To 20, so the save is refused. The plus button then raises To by one,
        // to 21, and To 90 saves.
        battery.seekBars[0].setProgress(80);
        battery.seekBars[1].setProgress(20);
        assertRefused(battery, "From is more than To");
        battery.plusButtons[1].performClick();
        assertEquals("21", battery.argValues[1].getText().toString());
        battery.seekBars[1].setProgress(90);
        back(battery);
        assertEquals(90, result(battery).getIntArg(1).getValue());
        assertEquals(250, open(new TaskerState(182)).seekBars[0].getMax()); // heart rate from, as its to

        // With the Bluetooth LE feature present, state 4 shows both device-type checks. Clearing
        // both is refused.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        StateEdit near = open(new TaskerState(4));
        near.argChecks[3].setChecked(false);
        near.argChecks[4].setChecked(false);
        assertRefused(near, "Select at least one of Standard Devices and LE Devices");

        assertRefused(open(new TaskerState(110)), "Must make a selection");

        // The calendar spec needs a source before a colon. "Work" has no source, and
        // "Nowhere:Work" names a source that does not exist.
        StateEdit calendar = open(new TaskerState(5));
        calendar.argEdits[4].setText("Work");
        assertRefused(calendar, "Bad calendar spec");
        calendar.argEdits[4].setText("Nowhere:Work");
        assertRefused(calendar, "Unknown calendar source Nowhere:Work");

        TaskerState variable = new TaskerState(165);
        // An empty ConditionData gives state 165 a blank variable, so it is refused until the lhs
        // field holds one.
        variable.setCondition(new Condition(new ConditionData()));
        StateEdit value = open(variable);
        assertRefused(value, "Variable: zero length string");
        ((EditText) value.findViewById(R.id.lhs)).setText("%Level");
        ((EditText) value.findViewById(R.id.rhs)).setText("5");
        back(value);
        assertEquals("%Level ~ 5", result(value).getCondition().describe(value.getResources()));
    }

    /** The list of the type dialog showing. */
    private static ListView typeList() {
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void typeDialog() {
        // With no intent, the editor opens the type dialog at once and keeps its content invisible
        // until a type is chosen.
        StateEdit e = Robolectric.buildActivity(StateEdit.class).setup().get(); // as Main opens it
        StateTypeDialog dialog = (StateTypeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, e.findViewById(R.id.content_scroller).getVisibility());

        ListView list = typeList();
        int wifi = -1;
        // The row is found by its text, so the test does not depend on how the types are sorted.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals("Wifi Connected"))
                wifi = i;
        list.performItemClick(null, wifi, wifi);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, e.findViewById(R.id.content_scroller).getVisibility());
        assertEquals("SSID", e.argLabels[0].getText().toString());
        assertEquals(View.VISIBLE, e.argRows[0].getVisibility());

        // the edit item reopens it with the type marked; cancelling keeps the state
        shadowOf(e).clickMenuItem(8);
        dialog = (StateTypeDialog) ShadowDialog.getLatestDialog();
        list = typeList();
        assertEquals(wifi, list.getCheckedItemPosition());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(e.isFinishing());
        assertEquals(View.VISIBLE, e.findViewById(R.id.content_scroller).getVisibility());
        // a new state's Active row starts at Any
        back(e);
        // Any is option index 2 of the three yes, no and any options counted for row 3 in
        // openEditBack.
        assertEquals(2, result(e).getIntArg(3).getValue());

        // Cancelling the dialog while no type has been chosen finishes the editor, unlike the
        // cancel on the reopened dialog above.
        StateEdit none = Robolectric.buildActivity(StateEdit.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.isFinishing());
    }

    @Test
    public void wifiPicker() {
        StateEdit e = open(new TaskerState(160));
        e.fieldButtons[0].performClick();
        // With no scan results the editor shows a toast and requests fine location.
        assertEquals("No wifi scan results", ShadowToast.getTextOfLatestToast());
        // and location, which a scan needs, is asked for
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(e).getLastRequestedPermission().requestedPermissions));

        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "12:34:56:78:9a:bc";
        home.capabilities = "[WPA2]";
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager returns this list the next time the editor reads scan results.
        shadowOf(wm).setScanResults(Collections.singletonList(home));

        e.fieldButtons[0].performClick();
        pickItem(0);
        assertEquals("HomeNet", e.argEdits[0].getText().toString());

        // fieldButtons[1] offers the BSSIDs from the same scan, so item 0 is the same network.
        e.fieldButtons[1].performClick();
        pickItem(0);
        assertEquals("12:34:56:78:9a:bc", e.argEdits[1].getText().toString());
    }

    @Test
    public void bluetoothPicker() {
        StateEdit e = open(new TaskerState(3));
        e.fieldButtons[0].performClick();
        assertEquals("No bonded Bluetooth devices", ShadowToast.getTextOfLatestToast());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // Bonded devices are listed as name and address joined by a newline. Picking fills only
        // the name into arg 0, and the second button fills only the address into arg 1.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car)));

        e.fieldButtons[0].performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Car\n00:11:22:33:44:55", list.getListView().getAdapter().getItem(0));
        pickItem(0);
        assertEquals("Car", e.argEdits[0].getText().toString());

        e.fieldButtons[1].performClick();
        pickItem(0);
        assertEquals("00:11:22:33:44:55", e.argEdits[1].getText().toString());
    }
}
