/*
 * Tests how TaskerEvent stores, reads back, matches, describes and reports permissions for events,
 * running under Robolectric against the app's real resources. Each test builds events by numeric
 * code and sets typed args by index, so a test depends on the arg layout of each code it uses.
 * Round trips compare flattened strings, which makes any change in a stored field show up as a
 * string mismatch. Plugin tests register a fake edit activity with the shadow package manager and
 * then rescan ConditionStore, since the store only sees plugins found by a scan.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;

import com.fenvolia.taskerm.util.TaskerApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskerEventTest {
	private Context context;
	private Resources res;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		res = context.getResources();
		// Rescans at the start of each test so the store reflects this test's package manager
		// rather than a scan left from an earlier test.
		ConditionStore.refresh(context);
	}

	/** Lets the package manager find a plugin of kind; ConditionStore sees it once it scans again. */
	static void addPlugin(Context context, ConditionStore.ConditionKind kind, String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		// The activity name is derived from the package, e.g. "com.example.plug.Edit".
		info.activityInfo.name = packageName + ".Edit";
		info.nonLocalizedLabel = label;
		// The info is registered for the kind's edit action intent, so a package manager query for
		// that action returns it.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(ConditionStore.getEditAction(kind)), info);
	}

	/**
	 * Adds the "Door Bell" Event plugin and rescans; the plugin tests expect it to be named under
	 * event code 10000 afterwards.
	 */
	static void installPlugin(Context context) {
		addPlugin(context, ConditionStore.ConditionKind.Event, "com.example.plug", "Door Bell");
		ConditionStore.refresh(context);
	}

	/**
	 * The flattened string is the comparison key for every round trip, so two events are treated
	 * as equal only if they store identically.
	 */
	private static String flat(TaskerEvent e) { return e.serialize(0).flatten(); }

	/**
	 * want is the configured pattern and seen is the event that occurred; the order matters
	 * because only want's args act as patterns.
	 */
	private boolean m(TaskerEvent want, TaskerEvent seen) { return want.matches(seen, context, context.getContentResolver()); }

	private static TaskerEvent ev(int code, int index, int value) {
		TaskerEvent e = new TaskerEvent(code);
		e.setIntArg(index, value);
		return e;
	}

	@Test
	public void eventStoresAndReadsBack() {
		// Code 461 has eight args, and bool arg 7 starts true.
		TaskerEvent e = new TaskerEvent(461);
		assertEquals(8, e.getArgCount());
		assertTrue(e.getBoolArg(7).getValue());
		e.setPackageArg(0, "com.a/com.b", null, "Apps");
		e.setStringArg(1, "Hi <&> \"there\"");
		e.setPriority(5);
		e.setAbort(true);
		e.setCustomName("Mine");
		String stored = flat(e);

		// Three paths must give the same stored string: through a Bundle, through flatten and
		// unflatten, and through copy; the string arg holds characters like < & and quotes to show
		// they survive.
		assertEquals(stored, flat(new TaskerEvent(new ParamReader(e.serialize(0).toBundle()))));
		TaskerEvent back = new TaskerEvent(ParamReader.unflatten(stored));
		assertEquals(stored, flat(back));
		assertEquals("Hi <&> \"there\"", back.getStringArg(1).getValue());
		// "com.a/com.b" reads back as two packages, with the slash as the separator.
		assertEquals(2, back.getPackageArg(0).getPackageCount());
		assertEquals(stored, flat(back.copy()));
	}

	@Test
	public void oldLayoutsReadRight() {
		// In version 1 of code 2000, the old arg1 title lands at index 1, and index 0 is filled
		// with this app's package and its Main class.
		ParamReader old = new ParamReader("Event", 1);
		old.putInt("code", 2000);
		old.putParams("arg1", new StringArg("Title").serialize(0));
		TaskerEvent e = new TaskerEvent(old);
		assertEquals(context.getPackageName(), e.getPackageArg(0).getPackageName());
		assertEquals(Main.class.getName(), e.getPackageArg(0).getClassName());
		assertEquals("Title", e.getStringArg(1).getValue());

		old = new ParamReader("Event", 1);
		old.putInt("code", 7);
		old.putParams("arg1", new StringArg("123").serialize(0));
		old.putParams("arg2", new StringArg("hello").serialize(0));
		e = new TaskerEvent(old);
		assertEquals(0, e.getIntArg(0).getValue());
		assertEquals("123", e.getStringArg(1).getValue());
		assertEquals("hello", e.getStringArg(2).getValue());

		// A version 2 code 461 layout without key 7 is shifted on read: index 4 becomes empty,
		// keys 4 and 5 move to 5 and 6, and the bool at key 6 moves to index 7.
		ParamReader noKey7 = new ParamReader("Event", 2);
		noKey7.putInt("code", 461);
		for (int k = 1; k <= 5; k++) noKey7.putParams(ArgKeys.key(k), new StringArg("s" + k).serialize(0));
		noKey7.putParams(ArgKeys.key(6), new BoolArg(false).serialize(0));
		e = new TaskerEvent(noKey7);
		assertEquals("", e.getStringArg(4).getValue());
		assertEquals("s4", e.getStringArg(5).getValue());
		assertEquals("s5", e.getStringArg(6).getValue());
		assertFalse(e.getBoolArg(7).getValue());

		// An unknown code gives an invalid event with no args, but the custom name under "nme" is
		// still read.
		ParamReader unknown = new ParamReader("Event", 2);
		unknown.putInt("code", 77);
		unknown.putString("nme", "x");
		e = new TaskerEvent(unknown);
		assertTrue(e.isInvalid());
		assertEquals(0, e.getArgCount());
		assertEquals("x", e.getCustomName());
	}

	@Test
	public void matchingRules() {
		VarUtil.set(context, "%WHO", "Bob");
		TaskerEvent want = new TaskerEvent(3071);
		want.setStringArg(0, "%WHO*/Carl");
		TaskerEvent seen = new TaskerEvent(3071);
		seen.setStringArg(0, "bobby");
		assertTrue(m(want, seen));
		seen.setStringArg(0, "Alice");
		assertFalse(m(want, seen));
		// An empty pattern accepts any value, but a different code (463) still fails; code 7 as
		// want does accept a seen code 599.
		want.setStringArg(0, "");
		assertTrue(m(want, seen));
		assertFalse(m(want, new TaskerEvent(463)));
		assertTrue(m(new TaskerEvent(7), new TaskerEvent(599)));

		TaskerEvent ring = new TaskerEvent(6);
		ring.setStringArg(0, "0123*");
		TaskerEvent call = new TaskerEvent(6);
		call.setStringArg(0, "0123456");
		assertTrue(m(ring, call));
		ring.setStringArg(0, "Mum");
		assertFalse(m(ring, call));

		// Int args are compared in code-specific ways: for code 134, 5 accepts 10 but not 12; for
		// 303, Choice.Any accepts any value; for 446, 4 accepts 2 but 3 does not.
		assertTrue(m(ev(134, 1, 5), ev(134, 1, 10)));
		assertFalse(m(ev(134, 1, 5), ev(134, 1, 12)));
		assertTrue(m(ev(303, 1, MatchOptions.Choice.Any.ordinal()), ev(303, 1, 2)));
		assertFalse(m(ev(303, 1, 1), ev(303, 1, 2)));
		assertTrue(m(ev(446, 4, 4), ev(446, 4, 2)));
		assertFalse(m(ev(446, 4, 3), ev(446, 4, 2)));
		// For code 463 (index 1) and code 7 (index 0), a wanted 0 accepts a seen 2, while a wanted
		// 1 rejects it.
		for (int code : new int[] { 463, 7 }) {
			int index = code == 7 ? 0 : 1;
			assertTrue(m(ev(code, index, 0), ev(code, index, 2)));
			assertFalse(m(ev(code, index, 1), ev(code, index, 2)));
		}
		// For code 2079, a seen type 1 carrying "1500" is accepted by wanted type 2 but not 0; a
		// wanted type 1 accepts it with an empty string arg and rejects it once that arg is
		// "2000".
		TaskerEvent press = ev(2079, 0, 1);
		press.setStringArg(1, "1500");
		assertTrue(m(ev(2079, 0, 2), press));
		assertFalse(m(ev(2079, 0, 0), press));
		TaskerEvent longPress = ev(2079, 0, 1);
		assertTrue(m(longPress, press));
		longPress.setStringArg(1, "2000");
		assertFalse(m(longPress, press));
		assertTrue(m(new TaskerEvent(8), ev(8, 1, 81)));
		assertFalse(m(ev(8, 1, 80), ev(8, 1, 81)));
		for (int a = 1; a <= 3; a++) {
			assertTrue(m(ev(462, a, 0), ev(462, a, 2)));
			assertFalse(m(ev(462, a, 1), ev(462, a, 2)));
		}

		// Bool arg 7 must agree first; after that, a seen "com.b" matches because it is one of
		// want's slash-separated packages, and "com.c" is not.
		TaskerEvent notify = new TaskerEvent(461);
		notify.setPackageArg(0, "com.a/com.b", null, null);
		TaskerEvent posted = new TaskerEvent(461);
		posted.setBoolArg(7, false);
		assertFalse(m(notify, posted));
		notify.setBoolArg(7, false);
		assertTrue(m(notify, posted));
		posted.setPackageArg(0, "com.b", null, null);
		assertTrue(m(notify, posted));
		posted.setPackageArg(0, "com.c", null, null);
		assertFalse(m(notify, posted));
	}

	@Test
	public void describesParamsAndPermissions() {
		TaskerEvent e = new TaskerEvent(3071);
		e.setStringArg(0, "w1");
		// The short form is the name plus the first arg. The long form lists each label:value
		// pair, shows an unset string arg as "*", and reports the abort flag as Stop Event.
		assertEquals("Zoom Click w1", e.getFullDescription(res, false));
		e.setAbort(true);
		assertEquals("Zoom Click [ Widget Name:w1 Element Name:* Stop Event: Yes ]", e.getFullDescription(res, true));
		Bundle params = e.getParamBundle(res);
		// String args map to %evtprm1, %evtprm2 and so on, with unset args given as ""; code 203
		// gives no bundle at all.
		assertEquals("w1", params.getString("%evtprm1"));
		assertEquals("", params.getString("%evtprm2"));
		assertNull(new TaskerEvent(203).getParamBundle(res));

		TaskerEvent cleared = new TaskerEvent(3060);
		cleared.setStringArg(0, "%x");
		assertEquals("Variable Cleared %x", cleared.describe(context));
		cleared.setBoolArg(1, true);
		assertEquals("Variable Cleared %x, User Variables Only", cleared.describe(context));
		TaskerEvent sms = ev(7, 0, 7);
		// The same int arg displays as "index 7" but searches as plain "7".
		assertEquals("index 7", sms.getArgString(res, 0));
		assertEquals("7", sms.getSearchValue(res, 0));

		HashMap<String, List<String>> perms = new TaskerEvent(8).getRequiredPermissions(context, null);
		// The map goes from permission to the names that need it; an event with no name is listed
		// as "Unnamed Event", and a custom name "Card" gives "Card Event".
		assertEquals(Collections.singletonList("Unnamed Event"), perms.get("android.permission.RECEIVE_SMS"));
		assertTrue(perms.containsKey("android.permission.READ_CONTACTS"));
		TaskerEvent mounted = new TaskerEvent(134);
		mounted.setCustomName("Card");
		assertEquals(Collections.singletonList("Card Event"),
				mounted.getRequiredPermissions(context, null).get("android.permission.READ_EXTERNAL_STORAGE"));
	}

	@Test
	public void appStartScansPlugins() {
		installPlugin(context);
		// The plugin is removed from the package manager after the store has seen it, so the null
		// name shows that app start rescans the store.
		shadowOf(context.getPackageManager()).removeResolveInfosForIntent(
				new Intent(ConditionStore.getEditAction(ConditionStore.ConditionKind.Event)), "com.example.plug");
		((TaskerApp) context).onCreate();
		assertNull(EventSpecs.getEventDisplayName(10000));
	}

	@Test
	public void pluginEventNamedThroughConditionStore() {
		installPlugin(context);
		assertEquals("Door Bell", EventSpecs.getEventDisplayName(10000));
		TaskerEvent e = new TaskerEvent(10000);
		// A plugin event keeps its package in string arg 1, its label in string arg 2 and its
		// config bundle in arg 0; the long description appends each key=value pair.
		e.setStringArg(1, "com.example.plug");
		e.setStringArg(2, "Door Bell");
		Bundle config = new Bundle();
		config.putString("ring", "long");
		e.setExtras(0, config);
		assertEquals("Door Bell", e.getDescription(res));
		assertEquals("Door Bell ring=long", e.getFullDescription(res, false));

		ParamReader stored = e.serialize(0);
		// The stored code 10005 reads back as 10000 and is still marked as a plugin.
		stored.putInt("code", 10005);
		TaskerEvent back = new TaskerEvent(ParamReader.unflatten(stored.flatten()));
		assertEquals(10000, back.getCode());
		assertTrue(back.isPlugin());
		assertEquals("long", back.getBundleArg(0).getBundle().getString("ring"));
	}
}
