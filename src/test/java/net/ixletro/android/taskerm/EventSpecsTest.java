/*
 * Robolectric tests of the EventSpecs catalogue: names and categories, lookups by name, the
 * broadcast actions of third-party events, which events the device can offer, gesture and
 * accessibility helpers, and the XML export. Each test starts with a plugin installed, which is
 * expected to add event 10000, named Door Bell, as the only event of category 75 and the last of
 * the full export. Several checks read ThirdParty tables directly, so those arrays and the events'
 * option indexes must stay in step.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.fenvolia.taskerm.util.DisabledFeatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class EventSpecsTest {
	private Context context;
	private Resources res;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		res = context.getResources();
		// The plugin supplies event 10000, which the lookups and the full export below expect to
		// find.
		TaskerEventTest.installPlugin(context);
	}

	/**
	 * Registers a package with the given long version code with the shadow package manager, as if
	 * installed.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.setLongVersionCode(versionCode);
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The elements named tag in the XML that sb holds. */
	static NodeList parse(StringBuilder sb, String tag) throws Exception {
		// The appended XML holds many top-level event elements, so it is wrapped in one all root
		// before parsing.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<all>" + sb + "</all>"))).getElementsByTagName(tag);
	}

	@Test
	public void catalogueNamesCategoriesAndLookups() {
		// the names are loaded by the app's start
		EventSpecs.sortEvents(context);
		assertEquals("Battery Changed", EventSpecs.getEventDisplayName(203));
		// Category indexes run from 0 to count - 1; index count itself is expected to give the
		// extra Blank category.
		int last = EventSpecs.getCategoryCount();
		assertEquals("Date/Time", EventSpecs.getCategoryName(res, EventSpecs.getCategoryCode(0)));
		assertEquals("Third Party", EventSpecs.getCategoryName(res, EventSpecs.getCategoryCode(last - 1)));
		assertEquals("Blank", EventSpecs.getCategoryName(res, EventSpecs.getCategoryCode(last)));
		// Category codes such as 30 and 75 are first mapped to their list index; event lookups
		// then take that index and a position within it.
		int file = EventSpecs.indexOfCategory(30);
		assertEquals(230, EventSpecs.getEventCodeAt(file, 0));
		int plugins = EventSpecs.indexOfCategory(75);
		assertEquals(1, EventSpecs.getEventCount(plugins));
		assertEquals(10000, EventSpecs.getEventCodeAt(plugins, 0));

		// Name lookups are exact and give -1 when nothing matches, while getEventNamesFor matches
		// a piece of the name ignoring case and returns the names in alphabetical order, as the
		// five expected for "dO" show.
		assertEquals(7, EventSpecs.getEventCodeByName("Received SMS"));
		assertEquals(10000, EventSpecs.getEventCodeByName("Door Bell"));
		assertEquals(-1, EventSpecs.getEventCodeByName("Nothing"));
		assertEquals(Arrays.asList("Alarm Done", "Door Bell", "New Window", "Pomodroido", "Shutdown"),
				EventSpecs.getEventNamesFor("dO"));

		assertEquals("com.kaitenmail.intent.action.EMAIL_RECEIVED", EventSpecs.getActions(new TaskerEvent(425))[1]);
		assertArrayEquals(ThirdParty.Alarm.Clock.alertActions, EventSpecs.getActions(new TaskerEvent(305)));
		// For an event with an option arg, getActions picks by that option: arg 0 set to 2 selects
		// entry 2 of the matching ThirdParty array.
		TaskerEvent gentle = new TaskerEvent(446);
		gentle.setIntArg(0, 2);
		assertEquals(ThirdParty.GentleAlarm.actions[2], EventSpecs.getActions(gentle)[0]);
		assertEquals("android.intent.action.SCREEN_ON", EventSpecs.getActions(new TaskerEvent(208))[0]);
	}

	@Test
	public void disabledEventsFollowTheDevice() {
		PackageManager pm = context.getPackageManager();
		// With telephony off and only the first package installed at version code 0x4a, each
		// listed event is expected to be unavailable, while 461 and 203 stay available.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		install("com.mobitobi.android.gentlealarm", 0x4a);
		EventSpecs.refreshDisabledEvents(context, true);
		for (int code : new int[] { 305, 306, 7, 3000, 3001, 309, 2000, 462, 463, 425, 446, 426 })
			assertFalse(String.valueOf(code), EventSpecs.isEventAvailable(code));
		assertTrue(EventSpecs.isEventAvailable(461));
		assertTrue(EventSpecs.isEventAvailable(203));

		// Turns telephony on, installs the clock, mail, second 0x4b and lock-screen packages, adds
		// an accelerometer, disables event 203 by hand and marks the accessibility alternative
		// available.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		install("com.google.android.deskclock", 1);
		install("com.fsck.k9", 1);
		install("com.mobitobi.android.gentlealarmtrial", 0x4b);
		install("com.teslacoilsw.widgetlocker", 1);
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		DisabledFeatures.getInstance().setEventDisabled(203, true);
		AccessibilityAlternative.setAvailable(true);
		try {
			// A refresh with false is expected to leave 305 unavailable even though its clock
			// package is now installed; only the refresh with true picks the new state up.
			EventSpecs.refreshDisabledEvents(context, false);
			assertFalse(EventSpecs.isEventAvailable(305));
			EventSpecs.refreshDisabledEvents(context, true);
			for (int code : new int[] { 305, 306, 7, 3000, 3001, 2000, 462, 463, 425, 446, 426 })
				assertTrue(String.valueOf(code), EventSpecs.isEventAvailable(code));
			// 203 stays off through the manual disable, and 309 and 427 stay off despite the new
			// packages and sensor.
			assertFalse(EventSpecs.isEventAvailable(309));
			assertFalse(EventSpecs.isEventAvailable(203));
			assertFalse(EventSpecs.isEventAvailable(427));
		} finally {
			// DisabledFeatures and AccessibilityAlternative keep their state beyond this test, so
			// both are reset even when an assertion fails.
			DisabledFeatures.getInstance().setEventDisabled(203, false);
			AccessibilityAlternative.setAvailable(false);
		}
	}

	@Test
	public void gesturesViewTypesAndNotificationFlags() {
		List<Float> gx = new ArrayList<>(), gy = new ArrayList<>(), gz = new ArrayList<>();
		// Gesture data is read as x,y,z triples with spaces allowed, so "1,2,3, 4,5,6" gives x
		// values 1 and 4; two values, one short of a triple, or a value that is not a number makes
		// it return false.
		assertTrue(EventSpecs.parseGestureData("1,2,3, 4,5,6", gx, gy, gz));
		assertEquals(Arrays.asList(1f, 4f), gx);
		assertFalse(EventSpecs.parseGestureData("1,2", new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
		assertFalse(EventSpecs.parseGestureData("1,x,3", new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));

		// Known view classes map to fixed codes; an unlisted class name or null gives 99.
		assertEquals(3, EventSpecs.getViewTypeCode("android.widget.CompoundButton"));
		assertEquals(99, EventSpecs.getViewTypeCode("android.widget.Switch"));
		assertEquals(99, EventSpecs.getViewTypeCode(null));

		// The accessibility event mask depends on the event and, for 462, on int arg 2: 3 by
		// default and 2 once arg 2 is set to 2; 203 gives 0.
		assertEquals(64, EventSpecs.getAccessibilityEventTypes(new TaskerEvent(461)));
		assertEquals(1, EventSpecs.getAccessibilityEventTypes(new TaskerEvent(2000)));
		assertEquals(0, EventSpecs.getAccessibilityEventTypes(new TaskerEvent(203)));
		TaskerEvent click = new TaskerEvent(462);
		assertEquals(3, EventSpecs.getAccessibilityEventTypes(click));
		click.setIntArg(2, 2);
		assertEquals(2, EventSpecs.getAccessibilityEventTypes(click));
	}

	@Test
	public void xmlExportIsWellFormed() throws Exception {
		StringBuilder sb = new StringBuilder();
		EventSpecs.appendXml(res, sb);
		NodeList events = parse(sb, "event");
		int builtIn = 0;
		// Counts built-in events by probing every code below 10000, the plugin code, so the export
		// can be checked for exactly one element per event.
		for (int code = 0; code < 10000; code++)
			if (EventSpecs.hasEvent(code)) builtIn++;
		assertEquals(builtIn, events.getLength());
		for (int i = 0; i < events.getLength(); i++) {
			Element event = (Element) events.item(i);
			// Each event's argCount attribute must equal its number of arg children.
			assertEquals(event.getAttribute("argCount"), String.valueOf(event.getElementsByTagName("arg").getLength()));
			// Spot checks: event 462's arg 1 is an option list of 7 whose option 1 is labelled
			// Button, and event 8's arg 1 is a private valueOrVariable.
			if (event.getAttribute("code").equals("462")) {
				Element type = (Element) event.getElementsByTagName("arg").item(1);
				assertEquals("option", type.getAttribute("contentType"));
				assertEquals(7, type.getElementsByTagName("option").getLength());
				assertEquals("Button", ((Element) type.getElementsByTagName("option").item(1)).getAttribute("labelLocal"));
			}
			if (event.getAttribute("code").equals("8")) {
				Element port = (Element) event.getElementsByTagName("arg").item(1);
				assertEquals("valueOrVariable", port.getAttribute("contentType"));
				assertEquals("private", port.getAttribute("privacy"));
			}
		}

		sb = new StringBuilder();
		// appendAllEvents adds plugin events after the built-in ones, so the plugin's code 10000
		// is expected at position builtIn.
		EventSpecs.appendAllEvents(sb);
		NodeList all = parse(sb, "event");
		assertEquals(builtIn + 1, all.getLength());
		assertEquals("10000", ((Element) all.item(builtIn)).getAttribute("code"));
	}
}
