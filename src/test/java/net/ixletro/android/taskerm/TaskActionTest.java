/*
 * Tests TaskAction storage, upgrades, text and scans. It covers round trips through Bundle, flat
 * text and copy, and the upgrade of older stored layouts read from versioned ParamReaders. It also
 * covers summaries and argument text, required permissions, and the collection of variables,
 * scenes and packages. old builds a stored action at a given version, so the constructor's upgrade
 * path runs. dump renders any action as "code:arg,arg", so one string comparison checks a whole
 * converted action.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TaskActionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** An old stored action: the given args under keys 0, 1, ...; null leaves a key out. */
    private static ParamReader old(int version, int code, Object... values) {
        ParamReader p = new ParamReader("Action", version);
        p.putInt("code", code);
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            // Strings, Booleans and Integers become StringArg, BoolArg and IntArg, an Argument is
            // kept as it is, and anything else, null included, writes no key. So old(2, 560, "t",
            // "x", "y", null, null, "z") stores keys 0, 1, 2 and 5.
            Argument a = v instanceof Argument ? (Argument) v : v instanceof String ? new StringArg((String) v) : v instanceof Boolean ? new BoolArg((Boolean) v)
                    : v instanceof Integer ? new IntArg((Integer) v) : null;
            if (a != null)
                p.putParams(ArgKeys.key(i), a.serialize(0));
        }
        return p;
    }

    /** code:arg,arg,... with each arg's plain value. */
    private static String dump(TaskAction a) {
        // StringArg gives its value, IntArg its display form and BoolArg its value, while any
        // other type prints "?". Empty strings leave nothing between commas, as in "15:,url".
        StringBuilder sb = new StringBuilder().append(a.getCode()).append(':');
        for (int i = 0; i < a.getArgCount(); i++) {
            Argument arg = a.getArg(i);
            sb.append(i > 0 ? "," : "").append(arg instanceof StringArg ? ((StringArg) arg).getValue()
                    : arg instanceof IntArg ? ((IntArg) arg).getDisplay() : arg instanceof BoolArg ? ((BoolArg) arg).getValue() : "?");
        }
        return sb.toString();
    }

    private static String read(ParamReader p) {
        return dump(new TaskAction(p));
    }

    @Test
    public void roundTripThroughBundleAndFlatText() {
        // Sets string arg 0 to "Main" and int arg 1 to 3 on action 47.
        TaskAction a = act(47, "Main", 3);
        a.setLabel("show it");
        a.setCondition(new Condition(new ConditionItem(PatternMatch.Operator.Equals, "%x", "1")));
        a.setEnabled(false);
        a.setContinueOnError(false);
        SubAction item = item("one", new TaskAction(90));
        item.select();
        a.setSubActions(list(item));

        // The original's flat text is the yardstick each copy is compared against.
        String flat = a.serialize(0).flatten();
        TaskAction fromBundle = new TaskAction(new ParamReader(a.serialize(0).toBundle()));
        TaskAction fromText = new TaskAction(ParamReader.unflatten(flat));
        for (TaskAction b : new TaskAction[] { fromBundle, fromText, a.copy() }) {
            // the flat text holds every stored field, so equal text is the same action
            assertEquals(flat, b.serialize(0).flatten());
            // Passes only if every copy stays disabled, stays off continue-on-error and keeps the
            // sub-item selected.
            assertFalse(b.isEnabled() || b.isContinueOnError() || !b.getSubActions().get(0).isSelected());
            assertEquals("show it %x = 1 one 90", b.getLabel() + " " + b.getCondition().describe(res) + " "
                    + b.getSubActions().get(0).getLabel() + " " + b.getSubActions().get(0).getAction().getCode());
        }
        Bundle locals = new Bundle();
        locals.putString("%x", "1");
        // The condition %x = 1 matches when the locals hold "1" and fails for "2". Action 16 has
        // no condition, so it matches even with null locals.
        assertTrue(a.conditionMatches(context, false, null, locals, "t") && new TaskAction(16).conditionMatches(context, false, null, null, "t"));
        locals.putString("%x", "2");
        assertFalse(a.conditionMatches(context, false, null, locals, "t"));
        // A version 4 action with an "lhs" key gains a condition from it. With no right-hand side
        // given, it describes as "%y ~ ".
        ParamReader legacy = old(4, 90, "1");
        legacy.putString("lhs", "%y");
        assertEquals("%y ~ ", new TaskAction(legacy).getCondition().describe(res));

        // Each code's default action must have ActionTable's argument count and must flatten
        // identically after a serialize round trip.
        for (int code : ActionTable.getCodes()) {
            TaskAction c = new TaskAction(code);
            assertEquals(ActionTable.argCount(code), c.getArgCount());
            assertEquals(c.serialize(0).flatten(), new TaskAction(c.serialize(0)).serialize(0).flatten());
        }
    }

    @Test
    public void wholeLayoutsAreAdapted() {
        // Older codes are remapped with their args rearranged. For example, 560 and 565 both
        // become 552, with arg 1 set to 0 or 1.
        assertEquals("15:,url,true,true,false,ref,", read(old(2, 15, "url", true, false, true, "ref")));
        assertEquals("550:a,b,c,,7,true", read(old(2, 550, "a", "b", 7, "x", "y", "c")));
        assertEquals("552:t,0,x,y,,z,,10,true", read(old(2, 560, "t", "x", "y", null, null, "z")));
        assertEquals("552:t,1,x,y,,z,,10,true", read(old(1, 565, "t", "x", "y", null, null, "z")));
        // Code 595 swaps its first two stored strings into title, text order and gains defaults 30
        // and true.
        assertEquals("595:title,text,2,b1,b2,,30,true", read(old(2, 595, "text", "title", 2, "b1", "b2")));
        // Codes 12 and 11 both become 101, and arg 2 holds 2 or 1 respectively. Code 11 has no
        // leading int, so arg 0 is 0.
        assertEquals("101:5,n,2,false,true,,0,0,0,0", read(old(7, 12, 5, "n", true, false)));
        assertEquals("101:0,n,1,false,true,,0,0,0,0", read(old(7, 11, "n", true, false)));
        // Codes 878 and 879 both become 877, with their button strings placed in different slots.
        assertEquals("877:name,1,,text,icon,b1,,,,2", read(old(7, 878, "name", 1, "text", "icon", "b1", 2)));
        assertEquals("877:,1,,text,icon,,,b3,b2,2", read(old(7, 879, "b2", "b3", 1, "text", "icon", 2)));
    }

    @Test
    public void olderKeysShiftIntoCurrentArgs() {
        // The version 5 boolean at key 1 moves to the last arg, and the keys after it shift down
        // one.
        assertEquals("130:t,5,p1,p2,r,true", read(old(5, 130, "t", true, 5, "p1", "p2", "r")));
        assertEquals("111:t,,true,false", read(old(7, 111, "t", true, false)));
        assertEquals("877:n,1,c,t,i,b1,,b3,b2,4", read(old(7, 877, "n", 1, "c", "t", "i", "b1", "b3", "b2", 4)));
        assertEquals("566:1,2,3,,0,true", read(old(7, 566, 1, 2, 3, true)));
        ComponentArg app = new ComponentArg("com.a", "com.a.Main", "A");
        // The ComponentArg prints as "?", so the next line reads its package directly.
        assertEquals("109:1,?,false,false", read(old(7, 109, app)));
        TaskAction launch = new TaskAction(old(7, 109, app, true, false));
        assertEquals("109:1,?,true,false", dump(launch));
        assertEquals("com.a", launch.getComponentArg(1).getPackageName());
        assertEquals("547:n,v,false,true,true", read(old(7, 547, "n", "v", true, true)));
        assertEquals("559:t,e,1,2,3,false,false,true", read(old(7, 559, "t", "e", 1, 2, 3, true)));
        // The extra boolean at key 7 lands in arg 5, and the test expects it false when that key
        // is absent.
        assertEquals("559:t,e,1,2,3,true,false,true", read(old(7, 559, "t", "e", 1, 2, 3, true, true)));
        assertEquals("699:u,f,1,true,h,a,false,false", read(old(7, 699, "u", "f", 1, true, "h", "a")));
        assertEquals("412:d,m,true,false,0,v", read(old(7, 412, "d", "m", true, "v")));
        assertEquals("412:d,m,true,true,0,v", read(old(7, 412, "d", "m", true, true, "v")));
        assertEquals("118:k0,k1,k2,,k2,0,k4,k5,false", read(old(7, 118, "k0", "k1", "k2", "k3", "k4", "k5")));
        assertEquals("116:k0,k1,k2,k3,,0,k5,k6,true", read(old(7, 116, "k0", "k1", "k2", "k3", "k4", "k5", "k6", true)));
        // Code 810 gains a trailing true when it was stored without one.
        assertEquals("810:1,2,3,true", read(old(7, 810, 1, 2, 3)));
        assertEquals("20:1,s,2,true", read(old(7, 20, 1, "s", 2)));
        assertEquals("455:f,1,1,60,1", read(old(7, 455, "f", 1, 1, 60)));
        // Code 135's only stored string moves from key 0 to arg 1.
        assertEquals("135:,t,", read(old(7, 135, "t")));
        assertEquals("903:1,u,,h,5", read(old(7, 903, 1, "u", "h", 5)));
        // The same args read at version 3 and version 2 differ only in the last boolean.
        assertEquals("436:i,1,o,false,false,false,true", read(old(3, 436, "i", 1, "o")));
        assertEquals("436:i,1,o,false,false,false,false", read(old(2, 436, "i", 1, "o")));
        // scene display: no key 6, so animation is inserted and later types move up
        assertEquals("47:s,7,1,2,0,true,true,false", read(old(7, 47, "s", 6, 1, 2, true)));
        assertEquals("47:s,5,1,2,0,true,false,false", read(old(7, 47, "s", 5, 1, 2, true, null, false, false)));
    }

    @Test
    public void oldValuesAreConverted() {
        assertEquals("64:p,false,2", read(old(6, 64, "p", false, 0)));
        // The plain string "abc" is stored Base64-encoded, with a trailing newline, as "YWJj\n".
        assertEquals("42:n,1,YWJj\n", read(old(5, 42, "n", 1, "abc")));
        // For code 133 at version 3, the first int maps 5 to 6 and 8 to 10.
        assertEquals("133:6,1,false,false", read(old(3, 133, 5, 1)));
        assertEquals("133:10,1,false,false", read(old(3, 133, 8, 1)));
        // Code 115 becomes 342, 343 or 344 depending on its first int and the version. The
        // unmatched value 99 falls to 342 with 0.
        assertEquals("343:1,d,v", read(old(7, 115, 4, "d", "v")));
        assertEquals("344:3,d,v", read(old(1, 115, 8, "d", "v")));
        assertEquals("344:2,d,v", read(old(2, 115, 8, "d", "v")));
        assertEquals("342:0,d,v", read(old(7, 115, 99, "d", "v")));

        ParamReader group = old(7, 188, "t", 0);
        group.putParams(ArgKeys.key(2), new ActionArgs(null, "hd_star").serialize(0));
        assertEquals("mw_star", new TaskAction(group).getActionArgs(2).getValue());
        // With Kid.active false the icon reads as mw_star, and with it true it stays hd_star. The
        // flag is static, so finally resets it for later tests.
        Kid.active = true;
        try {
            assertEquals("hd_star", new TaskAction(group).getActionArgs(2).getValue());
        } finally {
            Kid.active = false;
        }
    }

    /** A new action with the given args set; null leaves one as it is. */
    private static TaskAction act(int code, Object... args) {
        TaskAction a = new TaskAction(code);
        for (int i = 0; i < args.length; i++) {
            // Types other than Integer, Boolean and String, null included, leave the default
            // argument in place.
            if (args[i] instanceof Integer) a.setIntArg(i, (Integer) args[i]);
            else if (args[i] instanceof Boolean) a.setBoolArg(i, (Boolean) args[i]);
            else if (args[i] instanceof String) a.setStringArg(i, (String) args[i]);
        }
        return a;
    }

    private static <T> ArrayList<T> list(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }

    @Test
    public void summariesAndArgText() {
        TaskAction call = act(90, "123");
        assertEquals("Call [ Number:123 Auto Dial:Yes ]", call.getSummaryText(res, false));
        call.setEnabled(false);
        call.setContinueOnError(false);
        // A disabled action's summary starts with "[X]".
        assertEquals("[X] Call [ Number:123 Auto Dial:Yes Continue Task After Error:Yes ]", call.getSummaryText(res, false));
        assertEquals("Lock Device", new TaskAction(16).getSummaryText(res, false));
        TaskAction menu = new TaskAction(188);
        menu.setSubActions(list(new SubAction(), new SubAction()));
        // Sub-action lists are summarised as their count in parentheses, labelled Actions for 188
        // and Items for 187.
        assertTrue(menu.getSummaryText(res, false).endsWith("Icon: Actions:(2) ]"));
        TaskAction items = new TaskAction(187);
        items.setSubActions(list(new SubAction()));
        assertTrue(items.getSummaryText(res, false).endsWith(" Items:(1) ]"));

        TaskAction scene = new TaskAction(47);
        // Scene arg 1 shows a named option by default and a plain number once set to 42. An empty
        // IntArg shows "Unset" for 47 but nothing for 118 arg 5.
        assertEquals("Overlay", scene.getArgString(res, 1));
        scene.setIntArg(1, 42);
        assertEquals("42", scene.getArgString(res, 1));
        scene.setArg(2, new IntArg());
        assertEquals("Unset", scene.getArgString(res, 2));
        TaskAction get = new TaskAction(118);
        get.setArg(5, new IntArg());
        assertEquals("", get.getArgString(res, 5));
        // For code 133, the text of arg 2 depends on arg 1: 0 gives an empty string, and 9 gives
        // "No".
        assertEquals("3|", act(133, 0, 3).getArgString(res, 1) + "|" + act(133, 0, 3).getArgString(res, 2));
        assertEquals("|No", act(133, 9, 3).getArgString(res, 1) + "|" + act(133, 9, 3).getArgString(res, 2));
        assertEquals("*", act(812, 300).getArgString(res, 1));
        assertEquals("", act(344, 0, "cal").getArgString(res, 1));
        assertEquals("cal", act(344, 2, "cal").getArgString(res, 1));
        TaskAction overlay = act(552, null, null, null, null, null, null, "n");
        // Arg 6 of code 552 is empty by default and shows "n" only when the extra true flag is
        // passed.
        assertEquals("|n", overlay.getArgString(res, 6) + "|" + overlay.getArgString(res, 6, true));
        TaskAction plugin = act(1000, null, "com.x", null, 5);
        plugin.setBundleArg(0, new Bundle());
        // With no plugin installed under code 1000, the summary uses "Action ?" and still shows
        // the timeout arg.
        assertEquals("Action ? [  Timeout:5 ]", plugin.getSummaryText(res, false));

        TaskAction wait = act(30, 0, 1, 0, 2);
        // Args 0, 1, 0, 2 produce "2 Hours, 1 Second", so zero parts are left out. Putting a
        // variable in arg 0 adds "%ms MS".
        assertEquals("2 Hours, 1 Second", wait.getDurationText(res));
        wait.getIntArg(0).setVariable("%ms");
        assertEquals("2 Hours, 1 Second, %ms MS", wait.getDurationText(res));

        // A method is written name{return type}(param types). Here put has two parameters but only
        // "a" is given, so the missing one prints as null.
        String target = "%res", sig = "{java.lang.Object}(java.lang.Object,java.lang.Object)";
        assertEquals("%res = m.put( a, null );", act(664, target, "m", "put" + sig, "a").toJavaCallString());
        assertEquals("%res = new m();", act(664, target, "m", "new{java.util.HashMap}()").toJavaCallString());
        // A Void return drops the assignment, "new" writes a constructor call, "assign" copies m
        // into the target, and a name with no signature gives null.
        assertEquals("m.clear();", act(664, target, "m", "clear{java.lang.Void}()").toJavaCallString());
        assertEquals("%res = m;", act(664, target, "m", "assign{int}(int)").toJavaCallString());
        assertNull(act(664, target, "m", "broken").toJavaCallString());
    }

    private Set<String> permissions(int code, Object... args) {
        Set<String> names = new HashSet<String>();
        // Only the android.permission prefix is stripped, so SET_ALARM keeps its full name.
        for (String p : act(code, args).getRequiredPermissions(context, null).keySet())
            names.add(p.replace("android.permission.", ""));
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void requiredPermissions() {
        assertEquals(set("WRITE_SETTINGS"), permissions(810));
        assertEquals(set("SEND_SMS"), permissions(42));
        assertEquals(set(), permissions(47, "s", 4));
        assertEquals(set("SYSTEM_ALERT_WINDOW"), permissions(47, "s", 1));
        assertEquals(set(), permissions(90, "1", false));
        assertEquals(set("CALL_PHONE"), permissions(90));
        assertEquals(set("CAMERA", "WRITE_EXTERNAL_STORAGE", "VIBRATE"), permissions(101));
        assertEquals(set("READ_EXTERNAL_STORAGE"), permissions(776));
        assertEquals(set("WRITE_EXTERNAL_STORAGE"), permissions(699));
        // For code 129 the script text is scanned: each call named adds its permissions.
        // getLocation adds location permissions only when given more than one argument, and "any"
        // asks for both fine and coarse location.
        assertEquals(set("CALL_PHONE", "SEND_SMS", "ACCESS_FINE_LOCATION"), permissions(129, "endCall(); sendSMS(a, b); getLocation('gps', true, 30);"));
        assertEquals(set("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION"), permissions(129, "getLocation(\"any\", true, 30)"));
        assertEquals(set(), permissions(129, "getLocation('any')"));
        assertEquals(set("READ_SYNC_SETTINGS"), permissions(341, 1));
        assertEquals(set(), permissions(341, 0));
        assertEquals(set("READ_CALENDAR"), permissions(344, 1));
        assertEquals(set(), permissions(344, 3));
        assertEquals(set("READ_CALENDAR", "WRITE_CALENDAR", "READ_SYNC_SETTINGS"), permissions(567, 1));
        assertEquals(set("RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE"), permissions(455));
        assertEquals(set("com.android.alarm.permission.SET_ALARM"), permissions(566));
        assertEquals(set("ANSWER_PHONE_CALLS", "READ_PHONE_STATE"), permissions(731));
        assertEquals(set("ACCESS_COARSE_LOCATION"), permissions(902, false, true));
        assertEquals(set(), permissions(910, 0));
        assertEquals(set("WRITE_CONTACTS", "WRITE_CALL_LOG"), permissions(910, 2));
        // Each permission maps to the actions needing it, described as "Action: " plus the
        // action's name.
        assertEquals(Arrays.asList("Action: Send SMS"), new TaskAction(41).getRequiredPermissions(context, null).get("android.permission.SEND_SMS"));
    }

    private static SubAction item(String label, TaskAction action) {
        SubAction item = new SubAction();
        item.setLabel(label);
        item.setAction(action);
        return item;
    }

    @Test
    public void variablesScenesPackagesAttention() {
        TaskerEventTest.addPlugin(context, ConditionStore.ConditionKind.Action, "com.beta", "Beta");
        ConditionStore.refresh(context);
        TaskAction plugin = new TaskAction(ActionTable.FIRST_PLUGIN_CODE);
        Bundle config = new Bundle();
        config.putStringArray(CastUtil.KEY_VARIABLES, new String[] {"%beta_state", "beta_level"});
        // A name without a leading % in KEY_VARIABLES is reported with one, so beta_level becomes
        // %beta_level.
        plugin.setBundleArg(0, config);
        // a plugin action's variables are kept through its store
        for (TaskAction b : new TaskAction[] { plugin, new TaskAction(new ParamReader(plugin.serialize(0).toBundle())),
                new TaskAction(ParamReader.unflatten(plugin.serialize(0).flatten())), plugin.copy() }) {
            Set<String> pluginVars = new HashSet<String>();
            b.collectVariables(true, pluginVars, true, false, true);
            assertEquals(set("%beta_state", "%beta_level"), pluginVars);
        }

        TaskAction code = act(129, "setGlobal('Count', 1); var x = '%loc';");
        code.setLabel("for %who");
        code.setSubActions(list(item("%item", act(559, "hi %name"))));
        Set<String> vars = new HashSet<String>();
        code.collectVariables(true, vars, true, false, false);
        // Variables come from setGlobal names (given a %), %-names in the script, the label, a
        // sub-item's label and the sub-action's args.
        assertEquals(set("%Count", "%loc", "%who", "%item", "%name"), vars);

        TaskAction show = act(47, "Old"), inner = act(47, "Old"), text = act(41, "Old");
        show.setSubActions(list(item("", inner)));
        // renameScene reaches into sub-actions of 47 but leaves code 41's string alone.
        show.renameScene("Old", "New");
        text.renameScene("Old", "New");
        assertEquals("New New Old", show.getStringArg(0).getValue() + " " + inner.getStringArg(0).getValue() + " " + text.getStringArg(0).getValue());

        TaskAction launch = new TaskAction(109);
        launch.setComponentArg(1, "com.a", "com.a.Main", "A");
        SubAction icon = new SubAction();
        icon.setIcon(new ActionArgs("com.b", "ic"));
        launch.setSubActions(list(icon));
        Set<PackageRef> refs = launch.collectPackages(context.getPackageManager(), null);
        // Packages come from the component arg and from the sub-action icon, giving two distinct
        // refs.
        assertEquals(2, refs.size());
        assertTrue(refs.contains(new PackageRef("com.a", null)) && refs.contains(new PackageRef("com.b", null)));

        // Action 16 needs attention until the app's device admin receiver is active, and reports
        // false when given a null context.
        assertTrue(new TaskAction(16).needsAttention(context));
        assertFalse(new TaskAction(16).needsAttention(null));
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, MyDeviceAdminReceiver.class));
        assertFalse(new TaskAction(16).needsAttention(context));
    }
}
