/*
 * Tests TaskerState storage, old-layout upgrades, matching against raw sensor and system values,
 * Bluetooth device checks, descriptions, permissions and the Condition helpers, under Robolectric.
 * Values are passed to checkMatch as up to four string arrays whose meaning depends on the state
 * code. checkMatch's return value is not the match state itself: the wifi and variable cases
 * return true while isMatched is false. That is why m discards the result and reads isMatched
 * instead. State names are loaded before each test because descriptions are built from them.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskerStateTest {
	private Context context;
	private Resources res;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		res = context.getResources();
		StateSpecs.loadStateNames(context);
	}

	private static String flat(TaskerState s) { return s.serialize(0).flatten(); }

	/**
	 * Passes only the first value array and returns checkMatch's own result, which the assertions
	 * show can be true when isMatched is false.
	 */
	private boolean check(TaskerState s, String... values) { return s.checkMatch(context, values, null, null, null); }

	private static String[] v(String... values) { return values; }

	/**
	 * Reads isMatched after the call, so these assertions test the match state rather than
	 * checkMatch's return.
	 */
	private boolean m(TaskerState s, String[] a, String[] b, String[] c, String[] d) {
		s.checkMatch(context, a, b, c, d);
		return s.isMatched();
	}

	private static TaskerState st(int code, int index, int value) {
		TaskerState s = new TaskerState(code);
		s.setIntArg(index, value);
		return s;
	}

	@Test
	public void stateStoresAndReadsBack() {
		TaskerState s = new TaskerState(160);
		// Code 160 has four args, and int arg 3 defaults to 0.
		assertEquals(4, s.getArgCount());
		assertEquals(0, s.getIntArg(3).getValue());
		s.setStringArg(0, "Home <&> \"net\"");
		s.setInverted(true);
		s.setCustomName("Mine");
		String stored = flat(s);

		// The stored form must be the same after a Bundle round trip, after flatten and unflatten,
		// and after copy; the string arg holds < & and quotes.
		assertEquals(stored, flat(new TaskerState(new ParamReader(s.serialize(0).toBundle()))));
		TaskerState back = new TaskerState(ParamReader.unflatten(stored));
		assertEquals(stored, flat(back.copy()));
		assertEquals("Mine", back.getCustomName());
	}

	/**
	 * Builds a bare stored state of the given code and layout version with no args, for the
	 * old-layout cases.
	 */
	private static ParamReader stored(int code, int version) {
		ParamReader pr = new ParamReader("State", version);
		pr.putInt("code", code);
		return pr;
	}

	@Test
	public void oldLayoutsReadRight() {
		// In version 1 of code 40, the old "a0" string moves to index 1, and int arg 0 defaults to
		// 0.
		ParamReader call = stored(40, 1);
		call.putParams("a0", new StringArg("555*").serialize(0));
		TaskerState s = new TaskerState(call);
		assertEquals(0, s.getIntArg(0).getValue());
		assertEquals("555*", s.getStringArg(1).getValue());

		// An old "Str" record has the space after the colon removed ("CDMA: 12" becomes
		// "CDMA:12"), while a current StringArg keeps its text as is.
		ParamReader cells = stored(7, 1);
		ParamReader oldCell = new ParamReader("Str", 1);
		oldCell.putString("val", "CDMA: 12");
		cells.putParams(ArgKeys.key(0), oldCell);
		assertEquals("CDMA:12", new TaskerState(cells).getStringArg(0).getValue());
		cells.putParams(ArgKeys.key(0), new StringArg("CDMA: 12").serialize(0));
		assertEquals("CDMA: 12", new TaskerState(cells).getStringArg(0).getValue());

		// A version 2 code 150 with no args starts with int arg 0 set to the index USBHandler
		// gives for 8.
		assertEquals(USBHandler.getIndex(8), new TaskerState(stored(150, 2)).getIntArg(0).getValue());

		// An old code 165 layout (variable, operator 3, value) becomes a state with no args plus a
		// condition; the description has two spaces because no arg text is added between the name
		// and the condition.
		ParamReader var = stored(165, 1);
		var.putParams("a0", new StringArg("%LEVEL").serialize(0));
		var.putParams("a1", new IntArg(3).serialize(0));
		var.putParams("a2", new StringArg("5").serialize(0));
		TaskerState v = new TaskerState(var);
		assertEquals(0, v.getArgCount());
		assertTrue(v.hasCondition());
		TaskerState back = new TaskerState(ParamReader.unflatten(flat(v)));
		assertEquals("Variable Value  %LEVEL = 5", back.getFullDescription(res, false));

		// With %LEVEL at 5 the condition holds; after changing it to 6, checkMatch still returns
		// true but isMatched is false.
		VarUtil.set(context, "%LEVEL", "5");
		assertTrue(check(back));
		VarUtil.set(context, "%LEVEL", "6");
		assertTrue(check(back));
		assertFalse(back.isMatched());
	}

	@Test
	public void checkMatchWifiBluetoothCalls() {
		TaskerState wifi = new TaskerState(160);
		wifi.setStringArg(0, "Home*");
		// The SSID arrives wrapped in quotes and still matches "Home*"; once inverted, wifi being
		// off ("false") counts as a match.
		assertTrue(check(wifi, "true", "\"HomeNet\"", "aa:bb", "10.0.0.2"));
		assertFalse(check(wifi, "true", "\"HomeNet2\"", null, null));
		assertTrue(check(wifi, "true", "\"Office\"", "aa:bb", "10.0.0.2"));
		assertFalse(wifi.isMatched());
		wifi.setInverted(true);
		assertTrue(check(wifi, "false", null, null, null));
		assertTrue(wifi.isMatched());

		TaskerState bt = new TaskerState(3);
		bt.setStringArg(0, "Head*");
		bt.setStringArg(1, "AA:*");
		// Bluetooth entries are "address/name", and both the name and the address patterns must
		// fit; "BB:01/Headset" fails on the address.
		assertTrue(check(bt, "", "BB:01/Headset", "AA:01/Headset"));
		assertTrue(check(bt, "AA:01/Speaker"));

		TaskerState call = new TaskerState(40);
		call.setStringArg(1, "555*");
		// The number is checked in either of the first two arrays.
		assertTrue(call.checkMatch(context, new String[]{"5551"}, null, null, null));
		assertTrue(call.checkMatch(context, null, new String[]{"5551"}, null, null));
	}

	@Test
	public void checkMatchCellsRangesOrientation() {
		// The variable holds one cell per line, and the "/x" suffix is dropped, so the set is 123
		// and 456 plus the fixed arg "999"; refreshVarSet must run before matching to load it.
		VarUtil.set(context, "%CELLS", "123\n456/x");
		TaskerState cells = new TaskerState(7);
		cells.setStringArg(0, "%CELLS");
		cells.setStringArg(1, "999");
		cells.refreshVarSet();
		assertTrue(check(cells, "456"));
		assertFalse(check(cells, "999"));
		assertFalse(check(cells));
		assertTrue(check(cells, "777"));
		VarUtil.set(context, "%CELLS", "777");
		// onVariableChanged reports true for the watched variable, and the new value 777 is then
		// picked up.
		assertTrue(cells.onVariableChanged("%CELLS"));
		assertTrue(check(cells, "777"));

		TaskerState mag = new TaskerState(106);
		// Int args 1 and 2 set the range bounds used against the three readings.
		mag.setIntArg(1, 5);
		mag.setIntArg(2, 10);
		assertTrue(check(mag, "1.6", "2.5", "3.2"));
		mag.setIntArg(2, 1000);
		assertFalse(check(mag, "1000", "2000", "3000"));

		TaskerState battery = new TaskerState(140);
		battery.setIntArg(0, 20);
		battery.setIntArg(1, 80);
		assertTrue(check(battery, "50"));

		TaskerState display = new TaskerState(122);
		// A null value array is accepted for this code.
		assertTrue(check(display, (String[]) null));
		display.setIntArg(0, 1);
		assertTrue(check(display, (String[]) null));
		assertTrue(check(display, "2"));

		TaskerState usb = new TaskerState(150);
		assertTrue(check(usb, "3", "8"));
	}

	/**
	 * Builds a device named "Headset" at "AA:01" in the audio/video class, with the device type
	 * supplied by the caller.
	 */
	private static BluetoothData headset(int type) { return new BluetoothData("Headset", "AA:01", BluetoothClass.Device.Major.AUDIO_VIDEO, type); }

	@Test
	public void bluetoothDevicesAndDescriptions() {
		TaskerState near = new TaskerState(4);
		near.setStringArg(0, "Head*");
		// Standard (classic) devices only match once bool arg 3 is set, LE devices stay rejected,
		// and int arg 2 = 2 selects the Computer class shown in the description, which excludes an
		// audio/video headset.
		assertFalse(near.btDataMatches(context, headset(BluetoothDevice.DEVICE_TYPE_CLASSIC)));
		near.setBoolArg(3, true);
		assertTrue(near.btDataMatches(context, headset(BluetoothDevice.DEVICE_TYPE_CLASSIC)));
		assertFalse(near.btDataMatches(context, headset(BluetoothDevice.DEVICE_TYPE_LE)));
		near.setIntArg(2, 2);
		assertFalse(near.btDataMatches(context, headset(BluetoothDevice.DEVICE_TYPE_CLASSIC)));

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		ShadowBluetoothDevice sd = shadowOf(device);
		sd.setName("Headphones");
		sd.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.COMPUTER));
		sd.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// A real shadowed device is matched by name and class, so "Headphones" of class Computer
		// matches and "Keyboard" does not.
		assertTrue(near.matchesDevice(context, device));
		sd.setName("Keyboard");
		assertFalse(near.matchesDevice(context, device));

		near.setInverted(true);
		// Inversion adds the "Not" prefix; the short form names only the options that are on, and
		// the long form lists every label:value pair.
		assertEquals("Not BT Near Head*, Standard Devices", near.getFullDescription(res, false));
		assertEquals("Not BT Near [ Name:Head* Address:* Major Device Class:Computer Standard Devices:Yes"
				+ " LE Devices:No Non Paired Devices:No Toggle BT:No ]", near.getFullDescription(res, true));
	}

	@Test
	public void cellListCacheAndPermissions() {
		List<String> list = new ArrayList<>();
		// Blank lines are skipped and a "/..." suffix is cut off; a result with no cells returns
		// false, and a null list is accepted in that case.
		assertTrue(TaskerState.parseCellList("123/x\n\n456", list));
		assertEquals(Arrays.asList("123", "456"), list);
		assertFalse(TaskerState.parseCellList("\n", null));

		TaskerState s = new TaskerState(7);
		// A new state's cache is stale until setCacheValue is called.
		assertFalse(s.isCacheFresh());
		s.setCacheValue(3);
		assertTrue(s.isCacheFresh());

		HashMap<String, List<String>> perms = s.getRequiredPermissions(context, null);
		// Code 7 needs both fine and coarse location; the user is named "Unnamed State" until a
		// custom name turns it into "Work State".
		assertEquals(Arrays.asList("Unnamed State"), perms.get("android.permission.ACCESS_FINE_LOCATION"));
		assertTrue(perms.containsKey("android.permission.ACCESS_COARSE_LOCATION"));
		s.setCustomName("Work");
		assertEquals(Arrays.asList("Work State"), s.getRequiredPermissions(context, null).get("android.permission.ACCESS_FINE_LOCATION"));
		assertTrue(new TaskerState(40).getRequiredPermissions(context, null).containsKey("android.permission.READ_PHONE_STATE"));
	}

	@Test
	public void conditionRules() {
		Bundle locals = new Bundle();
		locals.putString("%n", "7");
		VarUtil.set(context, "%NAME", "Bob");
		Condition c = new Condition(new ConditionItem(PatternMatch.Operator.LessThan, "%n", "10"));
		// %n resolves only from the locals bundle; without it, the comparison 7 < 10 cannot be
		// made, so the condition fails.
		assertTrue(c.matches(context, false, null, locals, "t"));
		assertFalse(c.matches(context, false, null, null, "t"));
		// A condition with no items matches.
		assertTrue(new Condition(new ConditionData()).matches(context, true, null, null, "t"));

		ParamReader action = new ParamReader("Action", 4);
		// An action with no stored condition item gives null; after writing one item, the legacy
		// reader returns a condition that "Bob" satisfies, since Bob does not match Al*.
		assertNull(Condition.readLegacy(action));
		new ConditionItem(PatternMatch.Operator.NotMatches, "%NAME", "Al*").write(action);
		Condition legacy = Condition.readLegacy(action);
		assertTrue(legacy.matches(context, true, null, null, "t"));
		assertEquals("%NAME !~ Al*", legacy.describe(res));
		// matchesFeature applies the predicate to the condition's text, here the pattern "Al*".
		assertTrue(legacy.matchesFeature(text -> text.equals("Al*")));
	}

	@Test
	public void checkMatchOtherCodes() {
		assertTrue(m(new TaskerState(100), v("true"), null, null, null));
		assertTrue(m(st(154, 0, 10), v("10"), null, null, null));
		// For code 154, 10 matches its own value, but -1 does not, even though the values are
		// equal.
		assertFalse(m(st(154, 0, -1), v("-1"), null, null, null));
		assertTrue(m(st(2, 0, 1), v("true"), null, null, null));
		assertTrue(m(st(195, 0, 0), null, null, null, null));
		TaskerState sms = st(147, 0, 1);
		sms.setStringArg(2, "hi*");
		// For code 147, the third array must carry the value the int arg expects: "1" matches and
		// "2" does not.
		assertTrue(m(sms, v("555"), v("hi there"), v("1"), null));
		assertFalse(m(sms, v("555"), v("hi there"), v("2"), null));
		assertTrue(m(st(120, 0, 2), v("2"), null, null, null));
		TaskerState button = st(105, 0, 1);
		assertTrue(m(button, v("0", "1"), null, null, null));
		// Setting bool arg 1 turns the same button values from a match into a miss.
		button.setBoolArg(1, true);
		assertFalse(m(button, v("0", "1"), null, null, null));
		assertTrue(m(new TaskerState(107), v("123"), null, null, null));
		TaskerState profile = new TaskerState(142);
		profile.setStringArg(0, "Work*");
		assertTrue(m(profile, v("Home", "Workday"), null, null, null));
		assertTrue(m(st(123, 0, 1), v("true"), null, null, null));
		assertTrue(m(new TaskerState(161), v("true"), null, null, null));
		assertTrue(m(st(136, 0, 1), v("false"), null, null, null));
		TaskerState setting = new TaskerState(186);
		setting.setStringArg(2, "1");
		assertTrue(m(setting, v("1"), null, null, null));
		TaskerState mobile = new TaskerState(110);
		mobile.setBoolArg(1, true);
		// The second value must meet the level the bool arg asks for: "2" passes and "0" fails.
		assertTrue(m(mobile, v("true", "2"), null, null, null));
		assertFalse(m(mobile, v("true", "0"), null, null, null));
		assertTrue(m(st(10, 0, 2), v("false"), v("true"), null, null));
		assertTrue(m(new TaskerState(30), null, null, v("true"), null));
	}
}
