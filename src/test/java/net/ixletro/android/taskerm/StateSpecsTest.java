/*
 * Checks the static StateSpecs catalogue: names, categories and lookup; parameter options and
 * formatting; availability computed from the device; XML export; and how an installed condition
 * plugin joins the catalogue. setUp reloads the state names and refreshes ConditionStore before
 * each test. installPlugin has to refresh again after adding the plugin, or the plugin is not
 * seen. In these tests the first plugin state takes code 1000.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateSpecsTest {
	private Context context;
	private Resources res;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		res = context.getResources();
		StateSpecs.loadStateNames(context);
		ConditionStore.refresh(context);
	}

	private void installPlugin() {
		TaskerEventTest.addPlugin(context, ConditionStore.ConditionKind.Condition, "com.example.cond", "Garage Open");
		ConditionStore.refresh(context);
	}

	@Test
	public void catalogueNamesSortsAndFinds() {
		// sortStates runs before getSortedNames, and the test checks the result against a plain
		// String sort of a copy.
		StateSpecs.sortStates(context);
		assertEquals("Wifi Connected", StateSpecs.getStateName(160));
		List<String> sorted = StateSpecs.getSortedNames();
		List<String> copy = new ArrayList<>(sorted);
		Collections.sort(copy);
		assertEquals(copy, sorted);

		// Every state in a category must report that category, and the per-category counts must
		// add up to the number of sorted names.
		int total = 0;
		for (int ci = 0; ci < StateSpecs.getCategoryCount(); ci++) {
			int cat = StateSpecs.getCategoryId(ci);
			assertNotNull(StateSpecs.getCategoryName(res, cat));
			for (int i = 0; i < StateSpecs.getStateCount(ci); i++)
				assertEquals(StateSpecs.getSpec(StateSpecs.getStateIdAt(ci, i)).getCategory(), cat);
			total += StateSpecs.getStateCount(ci);
		}
		assertEquals(sorted.size(), total);

		assertEquals(40, StateSpecs.getStateIdByName("Call"));
		assertEquals(-1, StateSpecs.getStateIdByName("Nothing Like It"));
		// The search "wifi" is expected to find exactly these two names, ignoring case.
		assertEquals(Arrays.asList("Wifi Connected", "Wifi Near"), StateSpecs.findMatchingNames("wifi"));

		installPlugin();
		assertEquals(1000, StateSpecs.getStateIdByName("Garage Open"));
		assertEquals("Garage Open", StateSpecs.getStateName(1000));
		assertTrue(StateSpecs.findMatchingNames("gar").contains("Garage Open"));
		// The plugin state is expected to carry 3 parameters.
		assertEquals(3, StateSpecs.getParamCount(1000));
	}

	@Test
	public void pluginEditGetsItsOwnBundleAndStateShowsBlurb() {
		installPlugin();
		PluginArg arg = new PluginArg(null);
		Bundle conf = new Bundle();
		conf.putString("door", "1");
		conf.putString(PluginArg.EXTRA_BLURB, "Door 1");
		arg.setBundle(conf);
		// The plugin's editor intent carries the bundle without the blurb key, and the blurb
		// travels as its own extra. The state's description appends the blurb to the plugin name.
		Intent edit = ConditionStore.createIntent(context, ConditionStore.ConditionKind.Condition, arg, 1000, null);
		assertEquals(Collections.singleton("door"), edit.getBundleExtra(ConditionStore.EXTRA_BUNDLE).keySet());
		assertEquals("Door 1", edit.getStringExtra(PluginArg.EXTRA_BLURB));
		TaskerState state = new TaskerState(1000);
		state.setBundleArg(0, conf);
		assertEquals("Garage Open Door 1", state.describe(context));
	}

	@Test
	public void paramOptionsPerCode() {
		assertEquals(Arrays.asList("Incoming", "Outgoing", "Any"), Arrays.asList(StateSpecs.getParamOptions(res, 40, 0)));
		assertEquals(Arrays.asList("Yes", "No", "Any"), Arrays.asList(StateSpecs.getParamOptions(res, 110, 5)));
		// USBHandler.getIndex converts USB mode 8 into its position in the options array.
		assertEquals("Mass Storage", StateSpecs.getParamOptions(res, 150, 0)[USBHandler.getIndex(8)]);
		assertEquals(Arrays.asList("All"), Arrays.asList(StateSpecs.getParamOptions(res, 106, 0)));
		assertNull(StateSpecs.getParamOptions(res, 106, 1));
		// A stored 235 for state 141, param 0, formats as 23.5, so that value is kept in tenths.
		assertEquals("23.5", StateSpecs.formatParamValue(res, 141, 0, 235));
		assertEquals("Any", StateSpecs.formatParamValue(res, 106, 2, 1000));
		// the editor makes kinds above 1 multi-line: the cell list, not the SSID
		assertEquals(8, StateSpecs.getParamKind(7, 0));
		assertEquals(1, StateSpecs.getParamKind(160, 0));
	}

	@Test
	public void unavailableFollowsDevice() {
		StateSpecs.computeUnavailable(context, true);
		// On the bare Robolectric device, these codes are unavailable and those are available.
		for (int code : new int[]{120, 5, 147, 175, 195, 148})
			assertFalse("" + code, StateSpecs.isStateAvailable(code));
		for (int code : new int[]{40, 7, 145, 160, 170, 3, 14, 16, 154, 136})
			assertTrue("" + code, StateSpecs.isStateAvailable(code));

		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PackageInfo cal = new PackageInfo();
		cal.packageName = "com.android.calendar";
		shadowOf(context.getPackageManager()).installPackage(cal);
		ResolveInfo sms = new ResolveInfo();
		sms.activityInfo = new ActivityInfo();
		sms.activityInfo.packageName = "com.example.sms";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), sms);
		// The accelerometer, the calendar package and the SMS handler together make 120, 5 and 147
		// available. Turning off Bluetooth support makes 2, 3 and 4 unavailable.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);

		StateSpecs.computeUnavailable(context, true);
		for (int code : new int[]{120, 5, 147})
			assertTrue("" + code, StateSpecs.isStateAvailable(code));
		for (int code : new int[]{2, 3, 4})
			assertFalse("" + code, StateSpecs.isStateAvailable(code));
	}

	@Test
	public void xmlExportIsWellFormed() throws Exception {
		StringBuilder sb = new StringBuilder();
		StateSpecs.appendStateXml(res, false, sb);
		NodeList states = EventSpecsTest.parse(sb, "state");
		// builtIn counts the known codes below 1000. With plugins false, the export must have
		// exactly one state element for each.
		int builtIn = 0;
		for (int code = 0; code < 1000; code++)
			if (StateSpecs.isKnown(code)) builtIn++;
		assertEquals(builtIn, states.getLength());
		for (int i = 0; i < states.getLength(); i++) {
			Element e = (Element) states.item(i);
			// State 40's first argument is the call type, whose three options are checked in
			// paramOptionsPerCode.
			if (e.getAttribute("code").equals("40")) {
				Element type = (Element) e.getElementsByTagName("arg").item(0);
				assertEquals(3, type.getElementsByTagName("option").getLength());
			}
		}

		installPlugin();
		sb = new StringBuilder();
		// With plugins true only the plugin is exported: one state with its three args.
		StateSpecs.appendStateXml(res, true, sb);
		NodeList plugins = EventSpecsTest.parse(sb, "state");
		assertEquals(1, plugins.getLength());
		assertEquals(3, ((Element) plugins.item(0)).getElementsByTagName("arg").getLength());

		sb = new StringBuilder();
		StateSpecs.appendStateListXml(sb);
		NodeList all = EventSpecsTest.parse(sb, "state");
		// The list XML holds every built-in state followed by the plugin, so the plugin sits at
		// index builtIn.
		assertEquals(builtIn + 1, all.getLength());
		assertEquals("Garage Open", ((Element) all.item(builtIn)).getAttribute("nameLocal"));
	}
}
