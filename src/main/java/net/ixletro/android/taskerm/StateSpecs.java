/*
 * Defines the built-in conditions (states) as a static table of StateSpec entries and answers
 * lookups on them by numeric code, category or display name. Static initializers index the table
 * into a code map, an ordered code list and per-category code lists. Codes from 1000 up are
 * user-defined: their names and counts come from ConditionStore and they all share pluginSpec.
 * Display names must be loaded with loadStateNames before any name-based lookup, sorting or
 * export. computeUnavailable fills the set that isStateAvailable reads, and the XML helpers write
 * state and argument descriptions into a caller's StringBuilder.
 */
package net.ixletro.android.taskerm;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateSpecs {
    /**
     * Category codes are the keys of categoryIcons and categoryNames and the category value of
     * each spec; getStateIdAt and getStateCount handle catPlugin separately.
     */
    private static final int catAction = 10;
    private static final int catDisplay = 15;
    private static final int catHardware = 20;
    private static final int catSensor = 70;
    private static final int catPhone = 40;
    private static final int catPower = 60;
    private static final int catVariable = 80;
    private static final int catNet = 30;
    private static final int catPlugin = 50;
    private static final int catTasker = 75;
    private static final int catAndroid = 72;

    /**
     * Values are theme attribute ids (R.attr), not drawable ids. getCategoryIcon returns them
     * unchanged and unboxes them, so a code missing from this map throws NullPointerException
     * there.
     */
    private static final Map<Integer, Integer> categoryIcons;
    static {
        categoryIcons = new HashMap<Integer, Integer>();

        categoryIcons.put(catAction, R.attr.iconContextApp);
        categoryIcons.put(catDisplay, R.attr.iconDisplay);
        categoryIcons.put(catHardware, R.attr.iconComputer);
        categoryIcons.put(catSensor, R.attr.iconSensor);
        categoryIcons.put(catPhone, R.attr.iconPhone);
        categoryIcons.put(catPower, R.attr.iconBattery);
        categoryIcons.put(catVariable, R.attr.iconVariable);
        categoryIcons.put(catNet, R.attr.iconNetwork);
        categoryIcons.put(catPlugin, R.attr.iconPlugin);
        categoryIcons.put(catTasker, R.attr.iconAction);
        categoryIcons.put(catAndroid, R.attr.iconAndroid);
    }

    /**
     * Holds only built-in codes, all below 1000, first in stateSpecs order. sortStates is the one
     * place that reorders it, by display name.
     */
    private static List<Integer> stateIds; // ordered, modified only for sort
    /**
     * Filled from the categoryNames key set, so its starting order is HashMap iteration order.
     * Positions in this list are the ci indexes used by getCategoryId, getStateIdAt and
     * getStateCount.
     */
    private static List<Integer> categoryIds;
    /**
     * Maps each built-in code to its spec. Entries exist only for codes under 1000, so every
     * lookup here fails for user-defined codes.
     */
    private static Map<Integer, StateSpec> specsById;
    /**
     * One list per category key, in stateSpecs order. sortStates never touches these lists, and no
     * built-in spec has catPlugin, so that category's list stays empty.
     */
    private static Map<Integer, List<Integer>> statesByCategory;

    /**
     * Holds string resource ids. Its key set decides which categories exist, because the static
     * indexing block creates one category entry per key.
     */
    public static final Map<Integer, Integer> categoryNames;
    static {
        categoryNames = new HashMap<Integer, Integer>();

        categoryNames.put(catAction, R.string.cn_app);
        categoryNames.put(catDisplay, R.string.cn_display);
        categoryNames.put(catHardware, R.string.cn_hardware);
        categoryNames.put(catNet, R.string.cn_net);
        categoryNames.put(catPhone, R.string.cn_phone);
        categoryNames.put(catPlugin, R.string.cn_plugin);
        categoryNames.put(catPower, R.string.cn_power);
        categoryNames.put(catSensor, R.string.cn_sensor);
        categoryNames.put(catAndroid, R.string.cn_system);
        categoryNames.put(catTasker, R.string.cn_tasker);
        categoryNames.put(catVariable, R.string.cn_variable);
    }

    /**
     * Every code listed here has an entry in stateSpecs.
     */
    public static final int[] defaultStateIds = {
            5,
            147,
            3,
            160,
            170,
            7,
            40,
            107,
            142,
            143,
            165,
            154,
    };

    /**
     * Stays null until loadStateNames runs. Index i holds the display name of stateSpecs[i], and
     * getStateName, getSortedNames and getStateIdByName rely on that shared indexing.
     */
    private static String [] stateNames = null;
    public static final StateSpec variableValueSpec;

    // arguments come in groups of five, starting with the argument type and its label
    static {
        // This spec is not part of stateSpecs, so specsById maps 165 to the table's own entry for
        // that code, which has no argument groups. This three-argument spec can only be reached
        // through this public field.
        variableValueSpec = new StateSpec(165, R.string.sn_variable_value,
                catVariable, null, null, "variable_value",
                1, R.string.pl_name,     "var:1",     0, 1,
                0, R.string.pl_op,       "",          0, 1,
                1, R.string.pl_value,    "t:3",       0, 1
        );
    }

    // codes from 1000 up are user defined conditions, which share this spec

    private static final StateSpec pluginSpec =
        new StateSpec(1000,
                -1,
                catPlugin, null, null, "plugin",
                5, R.string.pl_configuration, "", 0, 1,
                1, R.string.pl_package,       "", 0, 0,
                1, R.string.pl_name,          "", 0, 0
            );

    /**
     * The order of this array sets the indexes of stateNames and the starting order of stateIds
     * and of each category list. Codes must stay unique and below 1000: a repeated code would
     * replace the earlier specsById entry while stateIds listed it twice. An entry with no
     * argument groups reports zero parameters.
     */
    private static final StateSpec [] stateSpecs =
            {
            new StateSpec(154, R.string.sn_active_user, catAndroid, Intent.ACTION_USER_FOREGROUND, Intent.ACTION_USER_BACKGROUND, "active_user",
                0, R.string.test_system_userid, "0:999999:?", 0, 1
            ),
            new StateSpec(100, R.string.sn_airplane_mode, catNet, Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_AIRPLANE_MODE_CHANGED, null
            ),
            new StateSpec(135, R.string.an_auto_sync, catNet, null, null, null
            ),
            new StateSpec(140, R.string.sn_battery_level, catPower, Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_BATTERY_CHANGED, "battery_level",
                0, R.string.pl_from, "0:100", 0, 1,
                0, R.string.pl_to,   "0:100", 0, 1
            ),
            new StateSpec(141, R.string.sn_battery_temperature, catPower, Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_BATTERY_CHANGED, "battery_temperature",
                0, R.string.pl_from, "0:2000", 0, 1,
                0, R.string.pl_to,   "0:2000", 0, 1
            ),
            new StateSpec(3, R.string.sn_bt_connect, catNet, null, null, "bt_connect",
                1, R.string.pl_name,    "btn:1:?", 1, 1,
                1, R.string.pl_address, "bta:1:?", 1, 0
            ),
            new StateSpec(2, R.string.sn_bt_status, catNet, BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.ACTION_STATE_CHANGED, "bt_status",
                0, R.string.pl_status, "",  0, 1
            ),
            new StateSpec(4, R.string.sn_bt_near, catNet, null, null, "bt_near",
                1, R.string.pl_name,           "btn:1:?", 1, 1,
                1, R.string.pl_address,        "bta:1:?", 1, 1,
                0, R.string.pl_major_device_class, "", 0, 0,
                3, R.string.pl_standard_devices,   "", 0, 1,
                3, R.string.pl_le_devices,         "", 0, 1,
                3, R.string.pl_non_paired_devices, "", 0, 0,
                3, R.string.pl_toggle_bt,          "", 0, 0
            ),
            new StateSpec(5, R.string.sn_calendar_entry, catAction, null, null, "calendar_entry",
                 1, R.string.pl_title,           "ctit:1:?",  0, 1,
                 1, R.string.pl_location,        "cloc:1:?",  1, 1,
                 1, R.string.pl_description,     "t:1:?",     1, 1,
                 0, R.string.pl_available,       "", 0, 0,
                 1, R.string.pl_calendar,        "ccal:2:?", 1, 0
            ),
            new StateSpec(40, R.string.sn_call, catPhone, TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.ACTION_PHONE_STATE_CHANGED, "call",
                0, R.string.word_type,   "", 0, 1,
                1, R.string.pl_number,   "p:3:?", 1, 1
            ),
            new StateSpec(7, R.string.sn_cells_near, catPhone, null, null, "cells_near",
                1, R.string.pl_cell_tower_last_signal, "t:8", 1, 0,
                1, R.string.pl_ignore_cells,           "t:4:?", 1, 0
            ),
            new StateSpec(16, R.string.sn_device_idle, catPower, "android.os.action.DEVICE_IDLE_MODE_CHANGED", "android.os.action.DEVICE_IDLE_MODE_CHANGED", "device_idle",
                3, R.string.word_enabled, "", 0, 1
            ),
            new StateSpec(122, R.string.sn_display_orientation, catDisplay, null, null, "display_orientation",
                0, R.string.pl_is, "", 0, 1
            ),
            new StateSpec(123, R.string.sn_display_state, catDisplay, null, null, "display_state",
                0, R.string.pl_is, "", 0, 1
            ),
            new StateSpec(80, R.string.sn_docked, catHardware, Intent.ACTION_DOCK_EVENT, Intent.ACTION_DOCK_EVENT, "docked",
                0, R.string.pl_type, "", 0, 1
            ),
            new StateSpec(175, R.string.sn_dreaming, catDisplay,
                "android.intent.action.DREAMING_STARTED", "android.intent.action.DREAMING_STOPPED", "dreaming"
            ),
            new StateSpec(161, R.string.sn_ethernet_connect, catNet, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, "ethernet_connect",
                0, R.string.word_active, "", 0, 0
            ),
            new StateSpec(30, R.string.sn_headset, catHardware, "android.intent.action.HEADSET_PLUG", "android.intent.action.HEADSET_PLUG", "headset",
                0, R.string.pl_type, "", 0, 1
            ),
            new StateSpec(12, R.string.sn_hdmi_plugged, catHardware, "android.intent.action.HDMI_PLUGGED", "android.intent.action.HDMI_PLUGGED", null
            ),
            new StateSpec(50, R.string.sn_keyboard_out, catHardware, Intent.ACTION_CONFIGURATION_CHANGED, Intent.ACTION_CONFIGURATION_CHANGED, "keyboard_out"
            ),
            new StateSpec(182, R.string.sn_heart_rate, catSensor, null, null, "heart_rate",
                0, R.string.pl_from, "0:250", 0, 1,
                0, R.string.pl_to,   "0:250", 0, 1
            ),
            new StateSpec(185, R.string.sn_humidity, catSensor, null, null, "humidity",
                0, R.string.pl_from, "0:100", 0, 1,
                0, R.string.pl_to,   "0:100", 0, 1
            ),
            new StateSpec(103, R.string.sn_light_level, catSensor, null, null, "light_level",
                0, R.string.pl_from, "0:100", 0, 1,
                0, R.string.pl_to,   "0:100", 0, 1
            ),
            new StateSpec(106, R.string.sn_magnetic_field, catSensor, null, null, "magnetic_field",
                0, R.string.pl_axis, "", 0, 1,
                0, R.string.pl_from, "0:1000", 0, 1,
                0, R.string.pl_to,   "0:1000", 0, 1
            ),
            new StateSpec(105, R.string.sn_media_button, catHardware, "android.intent.action.MEDIA_BUTTON", "android.intent.action.MEDIA_BUTTON", "media_button",
                0, R.string.pl_button,     "", 0, 1,
                3, R.string.pl_held_down,  "", 0, 1,
                3, R.string.pl_grab,       "", 0, 1,
                3, R.string.pl_stop_event, "", 0, 0
            ),
            new StateSpec(107, R.string.sn_missed_call, catPhone, null, null, "missed_call",
                1, R.string.pl_caller, "p:3:?", 1, 1
            ),
            new StateSpec(110, R.string.sn_mobile_connect, catNet, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, "mobile_connect",
                3, R.string.pl_2g,   "", 0, 1,
                3, R.string.pl_3g,   "", 0, 1,
                3, R.string.pl_3g_hspa, "", 0, 1,
                3, R.string.pl_4g,   "", 0, 1,
                3, R.string.pl_5g,   "", 0, 1,
                0, R.string.word_active,  "", 0, 0
            ),
            new StateSpec(195, R.string.sn_nfc_status, catNet, "android.nfc.action.ADAPTER_STATE_CHANGED", "android.nfc.action.ADAPTER_STATE_CHANGED", "nfc_status",
                0, R.string.pl_status, "", 0, 1
            ),
            new StateSpec(120, R.string.sn_orientation, catSensor, null, null, "orientation",
                0, R.string.pl_is, "", 0, 1
            ),
            new StateSpec(148, R.string.sn_pen_out, catHardware, "com.samsung.pen.INSERT", "com.samsung.pen.INSERT", "pen_out"
            ),
            new StateSpec(149, R.string.sn_pen_menu, catHardware, "com.samsung.pen.INSERT", "com.sec.android.intent.action.AIR_BUTTON", "pen_menu"
            ),
            new StateSpec(10, R.string.sn_power, catPower, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, "power",
                0, R.string.pl_source, "", 0, 1
            ),
            new StateSpec(14, R.string.sn_power_save_mode, catPower, "android.os.action.POWER_SAVE_MODE_CHANGED", "android.os.action.POWER_SAVE_MODE_CHANGED", "power_save_mode",
                3, R.string.word_enabled, "", 0, 1
            ),
            new StateSpec(104, R.string.sn_pressure, catSensor, null, null, "pressure",
                0, R.string.pl_from, "0:2000", 0, 1,
                0, R.string.pl_to,   "0:2000", 0, 1
            ),
            new StateSpec(125, R.string.sn_proximity, catSensor, null, null, "proximity"
            ),
            new StateSpec(142, R.string.sn_profile_active, catTasker, null, null, "profile_active",
               1, R.string.pl_name, "prof:1", 0, 1
            ),
            new StateSpec(143, R.string.sn_task_running, catTasker, null, null, "task_running",
                1, R.string.pl_name, "m:1", 0, 1
            ),
            new StateSpec(145, R.string.sn_signal_strength, catPhone, null, null, "signal_strength",
                0, R.string.pl_from, "0:8", 0, 1,
                0, R.string.pl_to, "0:8", 0, 1
            ),
            new StateSpec(180, R.string.sn_temperature, catSensor, null, null, "temperature",
                0, R.string.pl_from, "0:50", 0, 1,
                0, R.string.pl_to,   "0:50", 0, 1
            ),
            new StateSpec(147, R.string.sn_unread_ms, catAction, null, null, "unread_ms",
                0, R.string.pl_type,   "", 0, 1,
                1, R.string.pl_sender, "sms:2:?", 1, 1,
                1, R.string.pl_content, "t:2:?", 0, 0
            ),
            new StateSpec(150, R.string.sn_usb_connect, catHardware, "android.intent.action.UMS_CONNECTED", "android.intent.action.UMS_DISCONNECTED", "usb_connect",
                0, R.string.pl_class, "", 0, 1
            ),
            new StateSpec(165, R.string.sn_variable_value, catVariable,  null, null, "variable_value"
            ),
            new StateSpec(136, R.string.sn_vpn_connect, catNet, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, "vpn_connect",
                0, R.string.word_active, "", 0, 0
            ),
            new StateSpec(160, R.string.sn_wifi_connect, catNet, ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION, "wifi_connect",
                1, R.string.pl_ssid,   "ssid:1:?", 1, 0,
                1, R.string.pl_mac,    "mac:1:?", 1, 0,
                1, R.string.pl_ip,     "t:1:?", 1, 0,
                0, R.string.word_active,  "", 0, 0
            ),
            new StateSpec(186, R.string.sn_custom_setting, catAndroid, null, null, "custom_setting",
                0, R.string.pl_type, "", 0, 0,
                1, R.string.pl_name, "sset:1", 0, 0,
                1, R.string.pl_value, "t:1", 0, 0
            ),
            new StateSpec(170, R.string.sn_wifi_near, catNet, null, null, "wifi_near",
                1, R.string.pl_ssid, "ssid:1:?", 1, 0,
                1, R.string.pl_mac, "mac:1:?", 1, 0,
                1, R.string.pl_capabilities, "let:1:?", 0, 0,
                0, R.string.pl_min_activate_signal_level, "0:9", 0, 0,
                0, R.string.pl_channel, "0:196:?", 0, 0,
                3, R.string.pl_toggle_wifi, "", 0, 0
            )
    };

    /**
     * Stays null until computeUnavailable first runs. While it is null, isStateAvailable reports
     * every code as available.
     */
    private static Set<Integer> unavailableStates = null;

    static {
        // Static initializers run in text order, so categoryNames and stateSpecs are already built
        // when this block runs.
        specsById = new HashMap<Integer, StateSpec>();
        stateIds = new ArrayList<Integer>();
        categoryIds = new ArrayList<Integer>();
        statesByCategory = new HashMap<Integer, List<Integer>>();

        // Every category gets an empty list first, so the add below can find a list for each spec.
        for (int catId : categoryNames.keySet()) {
            categoryIds.add(catId);
            statesByCategory.put(catId, new ArrayList<Integer>());
        }
        for (int i=0; i<stateSpecs.length; i++) {
            StateSpec ss = stateSpecs[i];

            stateIds.add(ss.code);
            specsById.put(ss.code, ss);

            // Each spec's category must be a key of categoryNames. Otherwise get returns null and
            // the add throws during class initialization.
            statesByCategory.get(ss.category).add(ss.code);
        }
    }

    /**
     * Returns false for every user-defined code, because only built-in specs are in the map.
     */
    public static boolean isKnown(int code) {
        return specsById.containsKey(code);
    }

    public static String getEndAction(Context context, int stateCode) {
        // This accepts built-in codes only. specsById has no entries from 1000 up, so a
        // user-defined code throws NullPointerException here. getStartAction, getParamInt and
        // getParamLimit behave the same, because they also skip getSpec.
        return specsById.get(stateCode).getEndAction();
    }

    /**
     * Finds the array index of the code and reads the name at that same index. If loadStateNames
     * has not run, this throws NullPointerException for any built-in code that exists. A built-in
     * code missing from the table returns null.
     */
    public static String getStateName(int code) {
        String retVal = null;

        if (code < 1000) {
            for (int i = 0; i < stateSpecs.length; i++)
                if (stateSpecs[i].getCode() == code) {
                    retVal = stateNames[i];
                    break;
                }
        } else
            retVal = ConditionStore.getPluginName(ConditionStore.ConditionKind.Condition, code);

        return retVal;
    }

    /**
     * The 1000 split matches isPluginState and getStateName. Any code from 1000 up gets the one
     * shared pluginSpec, whatever its value.
     */
    public static StateSpec getSpec(int code) {
        if (code < 1000)
            return specsById.get(code);
        else
            return pluginSpec;
    }

    public static String getStartAction(Context context, int code) {
        return specsById.get(code).getStartAction();
    }

    /**
     * Goes through getSpec, so every user-defined code returns pluginSpec's key.
     */
    public static String getSpecKey(int code) {
        return getSpec(code).getSpecName();
    }

    /**
     * Reads the argument name of parameter pn through getSpec, so this works for user-defined
     * codes too.
     */
    public static int getParamKind(int code, int pn) {
        return ArgTypes.getFlags(getSpec(code).getArgName(pn));
    }

    /**
     * isParamHidden calls this for arguments of type 1.
     */
    public static boolean isParamOn(int code, int pn) {
        return ArgTypes.isRequired(getSpec(code).getArgName(pn));
    }

    /**
     * Gives the same result as isParamOn, because both pass the same argument name to
     * ArgTypes.isRequired. isParamHidden calls this one for arguments of type 0.
     */
    public static boolean isParamFlag(int code, int pn) {
        return ArgTypes.isRequired(getSpec(code).getArgName(pn));
    }

    public static String getParamString(int code, int pn)
    {
        return ArgTypes.getTextKind(getSpec(code).getArgName(pn));
    }

    /**
     * Returns ArgTypes.getMax for the argument's range string, for example "0:100" for battery
     * level. isParamEditable and formatParamValue compare against this value.
     */
    public static int getParamInt(int code, int pn)
    {
        return ArgTypes.getMax(specsById.get(code).getArgName(pn));
    }

    /**
     * Returns ArgTypes.getMin for the argument's range string.
     */
    public static int getParamLimit(int code, int pn) {
        return ArgTypes.getMin(specsById.get(code).getArgName(pn));
    }

    /**
     * A parameter is editable when its getParamInt value is at most 1000. Pressure (104), battery
     * temperature (141) and the magnetic field from/to parameters (106, pn 1 and 2) are editable
     * whatever that value is; their range strings go up to 2000 and 1000.
     */
    public static boolean isParamEditable(int code, int pn)
    {
        return StateSpecs.getParamInt(code, pn) <= 1000 || code == 104 || code == 141 ||
               (code == 106 && (pn == 1 || pn == 2));
    }

    /**
     * Every user-defined code returns pluginSpec's count of three.
     */
    public static int getParamCount(int code) {
        return getSpec(code).getArgCount();
    }

    public static int getParamType(int code, int pn)
    {
        // This returns the argument type, the first value of each group of five.
        // appendStateXml and isParamHidden branch on it.
        return getSpec(code).getArgType(pn);
    }

    /**
     * Only argument labels are resolved here. pluginSpec's name resource of -1 is never read by
     * this path.
     */
    public static String getParamLabel(Resources r, int code, int pn) {
        return ResourceUtil.getString(r, getSpec(code).getArgLabelRes(pn));
    }

    /**
     * The order of these ids is the order of the strings returned by getDefaultOptions.
     */
    private static final int[] choiceLabelIds = {R.string.button_label_yes, R.string.button_label_no, R.string.word_any};

    private static String[] getDefaultOptions(Resources r)
    {
        return ResourceUtil.getStrings(r, choiceLabelIds);
    }

    /**
     * Gives the choice labels for parameter pn of a state, or null when the parameter takes a free
     * value. A branch either builds the strings directly or picks an array resource, and the first
     * matching branch wins. For example, code 80 resolves R.array.dock_options, while code 106
     * with pn 1 matches no branch and returns null.
     */
    public static String[] getParamOptions(Resources r, int code, int pn)
    {
        String[] options = null;
        int resId = -1;

        // The order of checks matters. Code 150 maps only pn 0, and code 40 returns
        // incoming/outgoing/any for every pn before isSpecialParam is tested. The special
        // parameters of codes 110, 160, 161 and 136 get yes/no/any.
        if (code == 150 && pn == 0)
            options = USBHandler.getClassNames(r);
        else if (code == 40)
            options = ResourceUtil.getStrings(r, new int[]{R.string.ml_incoming, R.string.ml_outgoing, R.string.word_any});
        else if (isSpecialParam(code, pn))
            options = getDefaultOptions(r);
        else if (code == 80)
            resId = R.array.dock_options;
        else if (code == 186)
            resId = R.array.secure_settings_sources;
        else if (code == 2)
            options = ResourceUtil.getStrings(r, new int[]{R.string.word_off, R.string.word_on});
        else if (code == 4)
            options = ServiceUtil.getBluetoothClassNames(r);
        else if (code == 122)
            resId = R.array.display_orientation_choices;
        else if (code == 123) {
            options = ResourceUtil.getStrings(r, new int[]{R.string.word_off, R.string.word_on});
        }
        else if (code == 195)
            options = ResourceUtil.getStrings(r, new int[]{R.string.word_off, R.string.word_on});
        else if (code == 106 && pn == 0)
            options = ResourceUtil.getStrings(r, new int[]{R.string.word_all});
        else if (code == 10)
            resId = R.array.power_options;
        else if (code == 120)
            resId = R.array.orientation_options;
        else if (code == 30)
            resId = R.array.headset_options;
        else if (code == 5)
            resId = R.array.available_options;
        else if (code == 105)
            resId = R.array.media_button_names;
        else if (code == 147)
            resId = R.array.message_types;

        // Directly built options take priority. Otherwise the chosen array resource is loaded. A
        // resId that stays -1 gives null, which appendStateXml turns into "valueOrVariable".
        return options != null ? options : (resId != -1 ? ResourceUtil.getStringArray(r, resId) : null);
    }

    /**
     * Builds a fresh array in the current resource locale, indexed like stateSpecs. Call this
     * again after a locale change, and before sortStates or any other name-based method.
     */
    public static void loadStateNames(Context c)
    {
        stateNames = new String[stateSpecs.length];
        for (int i=0; i<stateSpecs.length; i++)
            stateNames[i] = ResourceUtil.getString(c, stateSpecs[i].getNameRes());
    }

    /**
     * Synchronized on the class like computeUnavailable, so it never reads a set that is still
     * being filled.
     */
    public static synchronized boolean isStateAvailable(int code)
    {
        return unavailableStates == null || !unavailableStates.contains(code);
    }

    /**
     * Marks built-in codes that this device cannot support, based on installed packages, a sticky
     * broadcast, Bluetooth, API level, sensors and system services.
     */
    public static synchronized void computeUnavailable(Context c, boolean force)
    {
        // After the first build, later calls do nothing unless force is true, so a changed device
        // condition is only picked up by a forced call.
        if (unavailableStates == null || force) {
            // A forced call starts from a new empty set, so codes that now pass their checks
            // become available again.
            unavailableStates = new HashSet<Integer>();

            PackageManager pm = c.getPackageManager();
            boolean anyAppEvents = false;
            if (pm != null) {
                // The flag becomes true if any checked package is installed. If pm is null this
                // loop is skipped, the flag stays false, and code 5 is marked unavailable below.
                for (int i=0; i< PackageChecker.getCount(); i++) {
                    if (PackageChecker.isInstalled(pm, i))
                        anyAppEvents = true;
                }

                // unread messages
                if (!CommonUtil.hasMessagingApp(pm))
                    unavailableStates.add(147);

                // dreaming needs a dream service
                Intent dreamIntent = new Intent("android.service.dreams.DreamService");
                dreamIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // With no service answering the dream intent, 175 is added. The API level check
                // below may add it again; the set ignores the repeat.
                if (CommonUtil.isEmpty(pm.queryIntentServices(dreamIntent, 0)))
                    unavailableStates.add(175);

                // pen states need a sticky pen insert broadcast
                try {
                    // A registerReceiver call with a null receiver registers nothing and returns
                    // the current sticky broadcast for the filter, or null if none exists. Null
                    // means no pen insert broadcast, so both pen states are added.
                    if (c.registerReceiver(null, new IntentFilter("com.samsung.pen.INSERT"), null, null) == null) {
                        unavailableStates.add(148);
                        unavailableStates.add(149);
                    }
                } catch (Exception e) {
                    // When the probe throws, neither pen code is added and both stay available.
                    Logger.warn("StateSpecs", "couldn't test for pen insert intent, probably in receiver context");
                }
            }

            // Bluetooth
            if (!ServiceUtil.isBluetoothAvailable(c)) {
                unavailableStates.add(3);
                unavailableStates.add(2);
                unavailableStates.add(4);
            }

            // Read once and reused by every API level check below.
            final int apiVersion = CommonUtil.getSdkInt();

            // VPN
            if (!DeviceCheck.supportsVpn())
                unavailableStates.add(136);

            // active user
            if (apiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1)
                unavailableStates.add(154);

            // dreaming
            if (apiVersion < Build.VERSION_CODES.JELLY_BEAN_MR1)
                unavailableStates.add(175);

            // NFC
            if (apiVersion < Build.VERSION_CODES.JELLY_BEAN_MR2)
                unavailableStates.add(195);
            else {
                // From JELLY_BEAN_MR2 on, NFC needs both the system service and a default adapter;
                // missing either one adds 195.
                NfcManager nfcManager = (NfcManager) c.getSystemService(Context.NFC_SERVICE);
                if (nfcManager == null || nfcManager.getDefaultAdapter() == null) {
                    unavailableStates.add(195);
                }
            }

            if (apiVersion < Build.VERSION_CODES.LOLLIPOP) {
                unavailableStates.add(14);
            }

            if (apiVersion < Build.VERSION_CODES.M) {
                unavailableStates.add(16);
            }

            // Calendar entry (5) is offered only when the package loop found at least one
            // installed package.
            if (!anyAppEvents)
                unavailableStates.add(5);

            // orientation
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_ACCELEROMETER))
                unavailableStates.add(120);

            // proximity sensor
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_PROXIMITY))
                unavailableStates.add(125);

            // light sensor
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_LIGHT))
                unavailableStates.add(103);

            // pressure
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_PRESSURE))
                unavailableStates.add(104);

            // temperature
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_AMBIENT_TEMPERATURE))
                unavailableStates.add(180);

            // heart rate
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_HEART_RATE))
                unavailableStates.add(182);

            // humidity
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_RELATIVE_HUMIDITY))
                unavailableStates.add(185);

            // magnetic field
            if (!CommonUtil.hasSensor(c, Sensor.TYPE_MAGNETIC_FIELD))
                unavailableStates.add(106);

            // A missing telephony service disables call (40), cells near (7) and signal strength
            // (145) together.
            if (CommonUtil.getSystemService(c, Context.TELEPHONY_SERVICE, "StateSpecs", "computeUnavailable") == null) {
                unavailableStates.add(40);
                unavailableStates.add(7);
                unavailableStates.add(145);
            }

            if (CommonUtil.getSystemService(c, Context.WIFI_SERVICE, "StateSpecs", "computeUnavailable") == null)
                unavailableStates.add(170);
        }
    }

    /**
     * Orders categories and built-in codes for display. It needs loadStateNames first, because the
     * comparator reads names through getStateName.
     */
    public static void sortStates(Context c)
    {
        // Before this call, categoryIds is still in HashMap key order. This call hands it to
        // CategoryOrderer.
        CategoryOrderer.orderCategories(c, 85, 90, categoryIds, categoryNames);

        // Sorts stateIds in place by display name, ignoring case. Collections.sort is stable, so
        // two names that differ only in case keep their earlier order.
        Collections.sort(stateIds, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((Integer)o1, (Integer)o2);
            }

            public int compareByName(Integer id1, Integer id2) {
                return StateSpecs.getStateName(id1).compareToIgnoreCase(StateSpecs.getStateName(id2));
            }
        });
    }

    /**
     * Writes one state element per code. When includeUserDefined is true, only user-defined codes
     * are written, not the built-in ones. Otherwise the built-in codes are written in the current
     * stateIds order.
     */
    public static void appendStateXml(Resources r, boolean includeUserDefined, StringBuilder sb) {
        List<Integer> ids;

        if (includeUserDefined) {
            ids = new ArrayList<Integer>();
            for (int i = 0; i< ConditionStore.getPluginCount(ConditionStore.ConditionKind.Condition); i++)
                ids.add(ConditionStore.getPluginCode(ConditionStore.ConditionKind.Condition, i));
        }
        else
            ids = stateIds;

        // For user-defined codes, the parameter data comes from pluginSpec and the name comes from
        // ConditionStore through getStateName.
        for (int sid : ids) {
            int pc = getParamCount(sid);

            // appendEventTag has to leave the element open, because this method then closes it
            // with ">" plus children, or with "/>".
            EventSpecs.appendEventTag(sb, "state", sid, getStateName(sid), pc, null);

            // A state with no parameters, such as dreaming (175), is written as a self-closing
            // element.
            if (pc > 0) {
                sb.append(">");

                for (int i=0; i<pc; i++) {
                    final int type = getParamType(sid, i);

                    String pt = ArgTypes.getDataTypeName(type);
                    String vt = pt;
                    String[] vl = null;
                    // Only type 0 arguments get a value type other than their data type name:
                    // "option" when getParamOptions returns labels, otherwise "valueOrVariable".
                    if (type == 0) {
                        vl = getParamOptions(r, sid, i);
                        if (vl != null)
                            vt = "option";
                        else
                            vt = "valueOrVariable";
                    }

                    EventSpecs.appendArgTag(sb, i, getParamLabel(r, sid, i), pt,
                                            vt, vl,
                                            isParamHidden(sid, i), getParamSource(sid, i));
                }

                sb.append("\n</state>\n");
            }
            else
                sb.append("/>\n");
        }
    }

    /**
     * Type 0 arguments are hidden when isParamFlag is false, and type 1 arguments when isParamOn
     * is false. Every other argument type is never hidden.
     */
    public static boolean isParamHidden(int stateCode, int pn)
    {
        boolean hidden = false;

        final int type = StateSpecs.getParamType(stateCode, pn);

        if (type == 0) {
            hidden = !StateSpecs.isParamFlag(stateCode, pn);
        }
        else if (type == 1) {
            hidden = !StateSpecs.isParamOn(stateCode, pn);
        }

        return hidden;
    }

    /**
     * ci indexes categoryIds, so the result depends on whether sortStates has reordered the list.
     */
    public static int getCategoryId(int ci) {
        return categoryIds.get(ci);
    }

    /**
     * Returns -1 for a code that is not a category.
     */
    public static int indexOfCategory(int id) {
        return categoryIds.indexOf(id);
    }

    /**
     * Lists every built-in code in the current stateIds order, then every user-defined code.
     * Working on a copy leaves stateIds unchanged.
     */
    public static void appendStateListXml(StringBuilder sb) {
        List<Integer> ids = new ArrayList<Integer>();
        ids.addAll(stateIds);
        for (int i = 0; i < ConditionStore.getPluginCount(ConditionStore.ConditionKind.Condition); i++)
            ids.add(ConditionStore.getPluginCode(ConditionStore.ConditionKind.Condition, i));

        for (int sid : ids) {
            // only user defined states carry their name
            EventSpecs.appendOpenTag(sb, "state", sid, isPluginState(sid) ? getStateName(sid) : null);
            sb.append("/>\n");
        }
    }

    /**
     * For the plugin category, i indexes ConditionStore's user-defined conditions. For any other
     * category, i indexes that category's list, which keeps stateSpecs order.
     */
    public static int getStateIdAt(int ci, int i) {
        int id;

        int cid = categoryIds.get(ci);
        if (cid == catPlugin)
            id = ConditionStore.getPluginCode(ConditionStore.ConditionKind.Condition, i);
        else
            id = statesByCategory.get(cid).get(i);

        return id;
    }

    /**
     * Must agree with getStateIdAt: the plugin category counts ConditionStore entries, because its
     * own list here is always empty.
     */
    public static int getStateCount(int ci) {
        int id = categoryIds.get(ci);

        return id == catPlugin ? ConditionStore.getPluginCount(ConditionStore.ConditionKind.Condition) : statesByCategory.get(id).size();
    }

    /**
     * A code missing from categoryNames makes the get return null before the resource lookup.
     */
    public static String getCategoryName(Resources r, int id) {
        return ResourceUtil.getString(r, categoryNames.get(id));
    }

    public static int getCategoryIcon(int id) {
        return categoryIcons.get(id);
    }

    public static int getCategoryCount() {
        return categoryIds.size();
    }

    /**
     * The privacy kind comes from the spec, so every user-defined code gets pluginSpec's values.
     */
    public static ParamTypes.ParamKind getParamSource(int stateCode, int pn)
    {
        return getSpec(stateCode).getArgPrivacy(pn);
    }

    /**
     * Turns a stored integer argument into display text. This uses getParamInt, which reads
     * specsById, so it works only for built-in codes.
     */
    public static String formatParamValue(Resources r, int code, int pn, int arg) {
        String s = null;

        int max = StateSpecs.getParamInt(code, pn);
        // Magnetic field's "to" parameter (pn 2) shows the "any" label when it is at its maximum.
        // Every battery temperature parameter is shown in tenths, for example 375 becomes "37.5".
        if (code == 106 && pn == 2 && arg == max)
            s = ResourceUtil.getString(r, R.string.word_any);
        else if (code == 141)
            s = Float.toString(arg / 10.0f);

        if (s == null)
            s = Integer.toString(arg);

        return s;
    }

    /**
     * Sorts with case-sensitive natural order, unlike sortStates, which ignores case.
     */
    public static List<String> getSortedNames()
    {
        List<String> list = new ArrayList<String>();

        int si = 0;
        // si advances for every name, keeping it aligned with the stateSpecs index of the name.
        // Names whose spec category is 90 are dropped.
        for (String s : stateNames)
            if (stateSpecs[si++].getCategory() != 90)
                list.add(s);

        Collections.sort(list);

        return list;
    }

    /**
     * A null name or a name matching nothing gives -1. Built-in names are checked first, so a
     * user-defined condition with the same name as a built-in state is never returned.
     */
    public static int getStateIdByName(String name) {
        int id = -1;
        if (name != null) {
            int stateIndex = CommonUtil.indexOf(name, stateNames);
            if (stateIndex != -1)
                id = stateSpecs[stateIndex].getCode();
            else if (ConditionStore.hasPlugin(ConditionStore.ConditionKind.Condition, name))
                id = ConditionStore.getPluginCodeByName(ConditionStore.ConditionKind.Condition, name);
        }

        return id;
    }

    /**
     * Built-in states are written through FeatureStateWriter using stateNames and stateSpecs.
     * ConditionStore then adds the user-defined ones to the same fss list.
     */
    public static void addStateFeatures(Context ctx, FeatureHost fh, boolean sort, List<ActionMatch> fss)
    {
        FeatureStateWriter.writeFeatures(ctx, fh, ActionMatch.FeatureStateKind.FeatureState, stateNames, "sh", stateSpecs, sort, fss);
        ConditionStore.addFeatures(ctx, fh, ConditionStore.ConditionKind.Condition, ActionMatch.FeatureStateKind.FeatureStatePlugin, fss);
    }

    /**
     * Built-in matches come first. ConditionStore then adds the user-defined matches and sorts the
     * combined list.
     */
    public static List<String> findMatchingNames(String pattern)
    {
        List<String> matches = CommonUtil.filter(stateNames, pattern);

        ConditionStore.addMatchingNames(ConditionStore.ConditionKind.Condition, pattern, matches);
        ConditionStore.sortNames(ConditionStore.ConditionKind.Condition, matches);

        return matches;
    }

    public static int getParamInDescription(int stateCode, int pn)
    {
        return getSpec(stateCode).getArgInDescription(pn);
    }

    /**
     * Returns the spec's category code, so every user-defined code gives catPlugin (50).
     */
    public static int getSpecFlags(int stateCode)
    {
        return getSpec(stateCode).getCategory();
    }

    /**
     * Uses the same 1000 split as getSpec and getStateName.
     */
    public static boolean isPluginState(int code) {
        return code >= 1000;
    }

    /**
     * Names the parameters that getParamOptions answers with yes/no/any: mobile connect pn 5, wifi
     * connect pn 3, ethernet connect pn 0 and VPN connect pn 0.
     */
    public static boolean isSpecialParam(int stateCode, int pn)
    {
        return (stateCode == 110 && pn == 5) ||
               (stateCode == 160 && pn == 3) ||
               (stateCode == 161 && pn == 0) ||
               (stateCode == 136 && pn == 0);
    }
}
