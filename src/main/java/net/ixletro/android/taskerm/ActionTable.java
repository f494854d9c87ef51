/*
 * Holds the action catalogue as text rows, parses each row once into an ActionSpec when the class
 * loads, and keys the results by code in SPECS. getSpec is the single lookup that every static
 * helper goes through. Codes at or above FIRST_PLUGIN_CODE all map to one shared plugin spec,
 * known codes map to their parsed spec, and any other code gets a fresh spec with no args. Most
 * helpers answer per-arg questions (type, label, default, option names) by passing them to that
 * spec. A few others read a TaskAction's arg values directly.
 */
package net.ixletro.android.taskerm;

import android.content.res.Resources;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The action catalogue: one row per action code, in the form ActionSpec describes. Codes from
 * 1000 up are plugin actions, which all share the plugin row.
 */
public final class ActionTable {
    /**
     * getSpec and nameOf both compare against this. Every code at or above it is served by the
     * single PLUGIN spec whatever its value, so 1000 and 1234 get the same name, flags and args.
     */
    public static final int FIRST_PLUGIN_CODE = 1000;

    /**
     * Each row is parsed in the static block, so a malformed arg throws IllegalArgumentException
     * during class initialization. If two rows share a code, the later row replaces the earlier
     * one in SPECS.
     */
    private static final String[] ROWS = {
        "15|Browse URL|s Package|s URL|b New Window|b Private|b Close Others|s Referrer|s- Label",
        "16|Lock Device",
        "20|Play Ringtone|i Type{Notification,Alarm,Ringtone}|s Sound|i Stream{Call,System,Ringer,Media,Alarm,Notification}|b Respect Volume",
        "30|Wait|i MS|i Seconds|i Minutes|i Hours|i Days",
        "41|Send SMS|s Number|s Message|b Store In Messaging App|s? SIM Card",
        "42|Send Data SMS|s Number|i Port|s Data",
        "47|Show Scene|s@sname Name|i%D Display As|i Horizontal Position{Left,Centre,Right}|i Vertical Position{Top,Centre,Bottom}|i%A Animation|b Show Exit Button|b Show Over Keyguard|b Continue Task Immediately",
        "64|Sound Mode|s Profile|b Remember|i%V Mode",
        "90|Call|s Number|b=1 Auto Dial",
        "101|Notice|i Title|s Notice Type|i Kind{Plain,Sound,Light}|b Light|b Vibrate|s Text|i Priority|i Count|i- Colour|i- Repeat",
        "102|Open File|s File|s Mime Type",
        "109|Launch App|i%K Target|c App|b New Task|b Always Start New Copy",
        "111|Set Clipboard|s Text|s Image|b Add|b Notify",
        "112|Write File|s File|s Text|b Append|b Add Newline",
        "115o|Test|i Type|s Data|s Store Result In",
        "116|HTTP Post|s Server|s Path|s Attributes|s Cookies|s User Agent|i? Timeout|s Mime Type|s Output File|b Trust Any Certificate",
        "118|HTTP Get|s Server|s Path|s Attributes|s Cookies|s User Agent|i? Timeout|s Mime Type|s Output File|b Trust Any Certificate",
        "129|Run Code|s Code|s Libraries|b=1 Auto Exit|i? Timeout",
        "130|Perform Task|s Name|i Priority|s Parameter 1|s Parameter 2|s Return Value Variable|b Stop",
        "133|Simulate Key|i Key{Enter,Any Key,Up,Down,Left,Right,Home,Back,Menu,Any Media Key,Play}|i Count|b Ignore Modifiers|b Long Press",
        "135|Set Tag|i Slot|s Text|s Extra",
        "176|Take Screenshot|s File",
        "187|Save List|s File|l Items",
        "188g|Menu|s Title|i Layout{List,Grid}|a Icon",
        "192|Read Line|s File|i Line|s To Var",
        "332|Get Location|i Source{GPS,Net,Any}|i? Timeout",
        "341|Test Sync|i%S Setting|s Store Result In",
        "342|Test Net|i%T Type|s Data|s Store Result In",
        "343|Test App|i%T Type|s Data|s Store Result In",
        "344|Test Misc|i%T Type|s Data|s Store Result In",
        "345|Test Media|i%T Type|s Data|s Store Result In",
        "346|Test Contact|i%T Type|s Data|s Store Result In",
        "347|Test Display|i%T Type|s Data|s Store Result In",
        "348|Test System|i%T Type|s Data|s Store Result In",
        "400|Move File|s From|s To",
        "404|Copy File|s From|s To",
        "405|Copy Dir|s From|s To",
        "406|Delete File|s File",
        "408|Delete Dir|s Dir",
        "409|Create Dir|s Dir",
        "410|Rename File|s File|s New Name",
        "412|List Files|s Directory|s Match|b Include Hidden|b Use Root|i Sort{Alpha,Date,Size}|s Variable",
        "415|Read File|s File|s To Var",
        "416|Read Binary|s File|s To Var",
        "417|Read Paragraph|s File|i Paragraph|s To Var",
        "420|Write Binary|s File|s Data",
        "422|Zip|s File|b Delete Original",
        "428|Unzip|s File|b Delete Zip",
        "429|Gzip|s File|b Delete Original",
        "434|Decrypt File|s File|s Key",
        "435|Encrypt File|s File|s Key",
        "436|Convert Text|s Input|i Type{Lower,Upper,Trim}|s Output|b Trim|b Keep Lines|b Strict|b Store",
        "445|Load Image|s File|i Max Size",
        "447|Play Video|s File",
        "455|Record Audio|s File|i Format{MP4,3GPP,AMR}|i Encoder{AAC,AMR}|i? Max Length|i%R Source",
        "543|Set Alarm|i Hours|i Minutes|s Message",
        "547|Set Variable|s Name|s To|b Recurse Variables|b Do Maths|b Append",
        "550|Popup|s Title|s Text|s Background Image|s Layout|i Timeout|b Show Over Keyguard",
        "551|Flash|s Text|b Long|s Tint|s Background|b Show Over Keyguard",
        "552|Overlay|s Title|i Style{Dimmer,Panel}|s Text|s Background|s Layout|s Items|s- Name|i=10 Timeout|b Show Over Keyguard",
        "559|Say|s Text|s Engine|i Stream|i Pitch|i Speed|b Respect Audio Focus|b Network|b Continue Task Immediately",
        "566|Set Timer|i Hours|i Minutes|i Seconds|s Message|i Sound|b Confirm",
        "567|Calendar Sync|i%S Setting|s Calendar",
        "595|Text Dialog|s Title|s Text|i Buttons|s Button 1|s Button 2|s Button 3|i=30 Timeout|b Show Over Keyguard",
        "664|Java Function|s Return|s Target|s Function|s Param 1|s Param 2|s Param 3|s Param 4",
        "667|Share File|s File|s Mime Type",
        "699|Download|s URL|s File|i? Timeout|b Overwrite|s Headers|s User Agent|b Background|b Notify",
        "731|Answer Call",
        "733|End Call",
        "775|Export Settings|s File",
        "776|Import Settings|s File",
        "810w|Display Timeout|i Seconds|i Minutes|i Hours|b Keep On",
        "812w|Display Brightness|i Level|b Immediate Effect",
        "877|Notify Buttons|s Title|i Show{Always,Once}|s Category|s Text|s Icon|s Button 1|s Sound|s Button 3|s Button 2|i Priority",
        "900|View File|s File",
        "902|Location Mode|b GPS|b Network",
        "903|HTTP Request|i Method{GET,POST,HEAD,PUT,DELETE}|s URL|s Headers|s Body|i? Timeout",
        "910|Call Log|i Action{Count,Delete,Clear}",
    };

    /**
     * Built from the threshold plus the "s" flag, so its code is 1000 and isPlugin is true. Its
     * arg 0 is a private bundle ("u!"), which makes getParamKind report Private for arg 0 of every
     * plugin code.
     */
    private static final ActionSpec PLUGIN = new ActionSpec(FIRST_PLUGIN_CODE + "s|Plugin|u! Configuration|s Package|s Name|i? Timeout");

    /**
     * Filled only by the static block. As a HashMap it gives no defined iteration order, so
     * getCodes returns codes unsorted.
     */
    private static final Map<Integer, ActionSpec> SPECS = new HashMap<Integer, ActionSpec>();

    static {
        for (String row : ROWS) {
            ActionSpec spec = new ActionSpec(row);
            // The key is the number taken from the row's leading digits, so "115o" is stored under
            // 115 and its "o" is kept for isOld.
            SPECS.put(spec.code, spec);
        }
    }

    /**
     * The audio sources behind the options of action 455's arg 4.
     */
    public static final int[] recordSourceValues = {
        MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_CALL,
        MediaRecorder.AudioSource.VOICE_UPLINK, MediaRecorder.AudioSource.VOICE_DOWNLINK, MediaRecorder.AudioSource.CAMCORDER
    };
    /**
     * Runs parallel to recordSourceValues: the option index chosen for action 455's arg 4 ("i%R
     * Source") is a position in both arrays. For example, option 1 "Mic" stands for
     * MediaRecorder.AudioSource.MIC, so both arrays must keep the same length and order.
     */
    private static final String[] RECORD_SOURCE_NAMES = { "Default", "Mic", "Call", "Call Out", "Call In", "Camcorder" };

    /**
     * An unknown code gets a spec with no args, named by its number.
     */
    public static ActionSpec getSpec(int code) {
        // Checked before the map lookup, so plugin codes never reach the unknown-code path or its
        // warning.
        if (code >= FIRST_PLUGIN_CODE)
            return PLUGIN;
        ActionSpec spec = SPECS.get(code);
        if (spec == null) {
            Logger.warn("ActionTable", "getSpec: unknown code: " + code);
            // The row "code|code" has no arg parts, so the spec has zero args and its name is the
            // number as text; code 7 yields the name "7". The result is not stored, so every call
            // for the same unknown code logs again and builds a new spec.
            spec = new ActionSpec(code + "|" + code);
        }
        return spec;
    }

    /**
     * The codes of the current actions, leaving out those kept only to read old layouts.
     */
    public static List<Integer> getCodes() {
        // Only codes from ROWS can appear: PLUGIN is not in SPECS, so no plugin code is returned.
        // Rows flagged "o", such as 115, are skipped.
        List<Integer> codes = new ArrayList<Integer>();
        for (ActionSpec spec : SPECS.values()) {
            if (!spec.isOld())
                codes.add(spec.code);
        }
        return codes;
    }

    /**
     * A plugin action's name is its plugin's label, while that plugin is installed.
     */
    public static String nameOf(int code) {
        // The plugin label is looked up only for codes at or above the threshold. When that lookup
        // gives null, the name falls back to the spec name, which for every plugin code is
        // "Plugin".
        String plugin = code >= FIRST_PLUGIN_CODE ? ConditionStore.getPluginName(ConditionStore.ConditionKind.Action, code) : null;
        return plugin != null ? plugin : getSpec(code).name;
    }

    /**
     * The name in lower case with underscores, e.g. "show_scene".
     */
    public static String getKeyName(int code) { return nameOf(code).toLowerCase().replace(' ', '_'); }

    public static boolean isGroup(int code) { return getSpec(code).isGroup(); }
    public static boolean isPlugin(int code) { return getSpec(code).isPlugin(); }
    public static boolean needsSettingsWrite(int code) { return getSpec(code).writesSettings(); }

    /**
     * None of these check the index. An i at or past the spec's arg count throws
     * ArrayIndexOutOfBoundsException from the spec's arrays.
     */
    public static int argCount(int code) { return getSpec(code).getArgCount(); }
    public static int argType(int code, int i) { return getSpec(code).getArgType(i); }
    public static String getArgId(int code, int i) { return getSpec(code).getArgId(i); }
    public static String getArgLabel(Resources r, int code, int i) { return getSpec(code).getArgLabel(i); }
    public static boolean isOptional(int code, int i) { return getSpec(code).isOptional(i); }
    /**
     * Any non-zero default reads as true. Action 90's arg 1 "b=1 Auto Dial" gives true, while an
     * arg with no "=N" defaults to 0, which is false.
     */
    public static boolean getDefaultBool(int code, int i) { return getSpec(code).getDefault(i) != 0; }
    public static int getDefaultInt(int code, int i) { return getSpec(code).getDefault(i); }

    /**
     * 1 for args shown in summaries, 0 for unused ones.
     */
    public static int getArgFlag(int code, int i) { return getSpec(code).isUsed(i) ? 1 : 0; }

    public static ParamTypes.ParamKind getParamKind(int code, int i) {
        // Only args marked "!" are Private, in the shown rows just the plugin spec's Configuration
        // bundle; every other arg is Unset.
        return getSpec(code).isPrivate(i) ? ParamTypes.ParamKind.Private : ParamTypes.ParamKind.Unset;
    }

    /**
     * The names of an int arg's values, or null when it takes plain numbers.
     */
    public static String[] getArgOptions(Resources r, int code, int i, TaskAction action) {
        ActionSpec spec = getSpec(code);
        // getOptionSet returns char 0 when the arg's mods have no '%', which lands in the default
        // branch. For an arg with neither a set letter nor inline options, that branch returns
        // null. Action 47's arg 1 "i%D" gives the DisplayType names. The 'T' case also depends on
        // the code, so actions 342 to 348 can each get their own names.
        switch (spec.getOptionSet(i)) {
            case 'A': return names(SceneDisplay.Animation.values());
            case 'D': return names(SceneDisplay.DisplayType.values());
            case 'K': return names(AppTarget.Kind.values());
            case 'R': return RECORD_SOURCE_NAMES;
            case 'S': return names(TestType.Sync.Setting.values());
            case 'T': return TestType.forCode(code).getNames();
            case 'V': return names(ValueMapping.values());
            default: return spec.getInlineOptions(i);
        }
    }

    /**
     * Uses Enum.name() in declaration order, so option index i matches the constant's ordinal.
     * AppTarget.Kind gives {"App", "Launcher"}, so a Target value of 1 means Launcher.
     */
    private static String[] names(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++)
            names[i] = values[i].name();
        return names;
    }

    /**
     * Action 812 at a level above 255 (automatic brightness).
     */
    public static boolean isAutoBrightness(TaskAction action) {
        // The code is tested first, so getIntArg(0) is read only for action 812, whose arg 0 is
        // the int Level.
        return action.getCode() == 812 && action.getIntArg(0).getValue() > 255;
    }

    /**
     * The "any" keys of action 133.
     */
    public static boolean isWildcard(int key) {
        // These are positions in action 133's Key options: index 1 is "Any Key" and index 9 is
        // "Any Media Key".
        return key == 1 || key == 9;
    }

    /**
     * Whether arg 0 is an int from first to last.
     */
    public static boolean firstArgInRange(TaskAction action, int first, int last) {
        int value = action.getIntArg(0).getValue();
        // Both bounds are inclusive: with first 2 and last 4, the values 2, 3 and 4 pass.
        return value >= first && value <= last;
    }

    public static boolean isArgFlagSet(TaskAction action, int i) {
        return action.getBoolArg(i).getValue();
    }

    /**
     * Whether the code in arg 0 calls the function.
     */
    public static boolean hasPattern(TaskAction action, String function) {
        // True as soon as CodeScanner reports at least one call of the function in the arg 0 text.
        return !CodeScanner.findCalls(action.getStringArg(0).getValue(), function).isEmpty();
    }

    /**
     * Whether the code in arg 0 calls the function with argCount args, arg argIndex matching the
     * regex.
     */
    public static boolean hasPatternAt(TaskAction action, String function, int argCount, int argIndex, String regex) {
        // Each found call comes back as a String[] of its arg texts. A call with a different arg
        // count is skipped before indexing, so argIndex must be below argCount. String.matches
        // needs the whole arg text to match, and the method returns on the first call that does.
        for (String[] args : CodeScanner.findCalls(action.getStringArg(0).getValue(), function)) {
            if (args.length == argCount && args[argIndex].matches(regex))
                return true;
        }
        return false;
    }
}
