/*
 * Holds the fixed table of built-in event definitions and turns it into lookup structures for the
 * rest of the app: a code-to-spec map, per-category code lists, localized names, option lists and
 * XML descriptions. The static initializer indexes the table once. initEventNames must then run
 * with a Context before any name-based call, because eventNames stays null until it does.
 * sortEvents reorders categories and each category's codes by those names. Codes from
 * FIRST_PLUGIN_EVENT_CODE up are plugin events, which resolve through one shared spec and
 * ConditionStore rather than the table, and refreshDisabledEvents builds a shared set of
 * unavailable codes that isEventAvailable reads under the same class lock.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.fenvolia.taskerm.util.DisabledFeatures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so the table, maps and disabled set are shared by all callers for the
 * life of the process.
 */
public class EventSpecs {

    // codes from here on are plugin events
    static final private int FIRST_PLUGIN_EVENT_CODE = 10000;

    /**
     * Each category code is a key of categoryNameRes, and the static initializer creates one code
     * list per key. A table entry whose category has no name entry would make the initializer
     * throw NullPointerException. CAT_BLANK marks removed events: getEventDisplayName prefixes
     * their names and getEventNamesVisible drops them.
     */
    static final private int
            CAT_DATETIME = 10,
            CAT_DISPLAY = 20,
            CAT_FILE = 30,
            CAT_HARDWARE = 40,
            CAT_NET = 45,
            CAT_SENSOR = 50,
            CAT_PHONE = 70,
            CAT_PLUGIN = 75,
            CAT_POWER = 80,
            CAT_SYSTEM = 90,
            CAT_TASKER = 95,
            CAT_VARIABLE = 100,
            CAT_UI = 105,
            CAT_THIRD_PARTY = 110,
            CAT_BLANK = 999;

    /**
     * Each value equals the code of an entry in the built-in table; for example EVENT_SHAKE 3001
     * matches the shake spec. Changing one side without the other breaks the switches in
     * getActions, getArgOptions, refreshDisabledEvents and getAccessibilityEventTypes.
     */
    static final private int
            EVENT_PHONE_OFFHOOK = 2,
            EVENT_PHONE_IDLE = 4,
            EVENT_PHONE_RINGING = 6,
            EVENT_SMS_RECEIVED = 7,
            EVENT_SMS_RECEIVED_DATA = 8,
            EVENT_TIMER_CHANGE = 303,
            EVENT_ALARM_ALERT = 305,
            EVENT_ALARM_DONE = 306,
            EVENT_STEPS = 309,
            EVENT_SCREEBL = 424,
            EVENT_EMAIL = 425,
            EVENT_WIDGETLOCKER = 426,
            EVENT_OPENWATCH = 427,
            EVENT_KALOERCLOCK = 428,
            EVENT_POMODROIDO = 444,
            EVENT_RADARDROID = 445,
            EVENT_GENTLE_ALARM = 446,
            EVENT_REDDITNOTIFY = 447,
            EVENT_NOTIFYMYANDROID = 448,
            EVENT_NEW_NOTIFICATION = 461,
            EVENT_BUTTON_VIEW_CLICKED = 462,
            EVENT_NEW_WINDOW = 463,
            EVENT_NEW_NOTIFICATION_REMOVED = 464,
            EVENT_INTENT_RECEIVED = 599,
            EVENT_NOTIFICATION_CLICKED = 2000,
            EVENT_QUICK_SETTING_CLICKED = 2050,
            EVENT_CUSTOM_SETTING = 2075,
            EVENT_VOLUME_LONG_PRESS = 2079,
            EVENT_ACCELEROMETER_GESTURE = 3000,
            EVENT_SHAKE = 3001,
            EVENT_ZOOM_CLICK = 3071;

    /**
     * View kind codes returned by getViewTypeCode; VIEW_NONDESCRIPT is the fallback for class
     * names not in viewClassTypes.
     */
    static final private int
            VIEW_BUTTON = 1,
            VIEW_IMAGEBUTTON = 2,
            VIEW_TOGGLEBUTTON = 3,
            VIEW_CHECKBOX = 4,
            VIEW_TEXT = 5,
            VIEW_BUTTON_LAUNCHER = 6,
            VIEW_NONDESCRIPT = 99;


    /**
     * eventCodes keeps every table code in table order and drives appendXml and appendAllEvents.
     * categoryCodes is the category order: it is filled from the categoryNameRes keys and later
     * reordered by sortEvents. Its positions are the category indexes used by getCategoryCode,
     * getEventCount and getEventCodeAt.
     */
    static private List<Integer>
            eventCodes = new ArrayList<Integer>(),
            categoryCodes = new ArrayList<Integer>();



    /**
     * Returns the broadcast actions a built-in event listens for. Several third-party cases use
     * the event's first argument as an index into a fixed action array, so a value of 1 picks the
     * second entry and a value outside the array throws ArrayIndexOutOfBoundsException.
     */
    static public String[] getActions(TaskerEvent e)
    {
        String[] actions = null;

        switch (e.getCode())
        {
            case EVENT_ALARM_ALERT:
                actions = ThirdParty.Alarm.Clock.alertActions;
                break;

            case EVENT_ALARM_DONE:
                actions = ThirdParty.Alarm.Clock.doneActions;
                break;

            case EVENT_EMAIL:
            {
                // One action per known email package, built by appending
                // ".intent.action.EMAIL_RECEIVED" to the package name; a package "a.b" yields
                // "a.b.intent.action.EMAIL_RECEIVED". getEmailPackage reverses this mapping.
                actions = new String[ThirdParty.Email.packages.length];
                int index = 0;
                for (String packageName : ThirdParty.Email.packages)
                    actions[index++] = packageName + ".intent.action.EMAIL_RECEIVED";
                break;
            }

            case EVENT_GENTLE_ALARM:
                actions = new String[] { ThirdParty.GentleAlarm.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_KALOERCLOCK:
                actions = new String[] { ThirdParty.KaloerClock.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_POMODROIDO:
                actions = new String[] { ThirdParty.Pomodroido.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_OPENWATCH:
                actions = new String[] { ThirdParty.OpenWatch.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_WIDGETLOCKER:
                actions = new String[] { ThirdParty.WidgetLocker.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_RADARDROID:
                actions = new String[] { "com.ventel.android.radardroid.action.STATUS_CHANGED" };
                break;

            case EVENT_REDDITNOTIFY:
                actions = new String[] { ThirdParty.RedditNotify.actions[e.getArg(0).getIntValue()] };
                break;

            case EVENT_NOTIFYMYANDROID:
                actions = new String[] { "com.usk.app.notifymyandroid.NEW_NOTIFICATION" };
                break;

            default:
                // Every other event uses the single action from its spec. A spec with a null
                // action, such as the file events, yields an array holding one null, and a code
                // with no table entry makes the lookup return null and throw NullPointerException.
                actions = new String[] { specsByCode.get(e.getCode()).getIntentAction() };
                break;
        }

        return actions;
    }

    /**
     * One spec shared by every plugin code. getSpec returns it for any code at or above
     * FIRST_PLUGIN_EVENT_CODE, so all plugins report the same category and argument layout.
     */
    static private final ArgStatus pluginSpec = new ArgStatus(FIRST_PLUGIN_EVENT_CODE, -1, CAT_PLUGIN, "plugin", null, null, false, false,
            new Object[] {
            5, R.string.pl_configuration, "", 0,
            1, R.string.pl_package, "", 0,
            1, R.string.pl_name, "", 0 });

    /**
     * The built-in event table. Its order fixes the order of eventCodes and the indexes of
     * eventNames. Each code must be unique, because specsByCode keeps only the last spec for a
     * code while eventCodes and the category lists would keep both.
     */
    static private final ArgStatus[] eventSpecs =
    {
        new ArgStatus(203, R.string.en_battery_changed, CAT_POWER, "battery_changed", "android.intent.action.BATTERY_CHANGED", null, true, false,
                    new Object[0]),
        new ArgStatus(205, R.string.en_battery_full, CAT_POWER, null, "android.intent.action.BATTERY_CHANGED", null, true, false,
                        new Object[0]),
        new ArgStatus(206, R.string.en_battery_overheating, CAT_POWER, null, "android.intent.action.BATTERY_CHANGED", null, true, false,
                        new Object[0]),

        new ArgStatus(305, R.string.en_alarm_alert, CAT_DATETIME, "alarm", null, null, true, true,
                    new Object[] { 1, R.string.pl_label, "t", 0 }),
        new ArgStatus(306, R.string.en_alarm_done, CAT_DATETIME, "alarm_done", null, null, true, true,
                    new Object[0]),

        new ArgStatus(300, R.string.en_date_set, CAT_DATETIME, null, "android.intent.action.DATE_CHANGED", null, true, true,
                    new Object[0]),
        new ArgStatus(302, R.string.en_time_set, CAT_DATETIME, "date_set", "android.intent.action.TIME_SET", null, true, false,
                    new Object[0]),
        new ArgStatus(304, R.string.en_timezone_set, CAT_DATETIME, null, "android.intent.action.TIMEZONE_CHANGED", null, true, false,
                    new Object[0]),

        new ArgStatus(210, R.string.en_screen_off, CAT_DISPLAY, null, "android.intent.action.SCREEN_OFF", null, true, false,
                    new Object[0]),
        new ArgStatus(208, R.string.en_screen_on, CAT_DISPLAY, "screen_on", "android.intent.action.SCREEN_ON", null, true, false,
                    new Object[0]),

        new ArgStatus(1000, R.string.en_user_present, CAT_DISPLAY, "user_present", "android.intent.action.USER_PRESENT", null, true, false,
                    new Object[0]),

        new ArgStatus(230, R.string.en_file_attrib_change, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),
        new ArgStatus(224, R.string.en_file_closed, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),
        new ArgStatus(228, R.string.en_file_deleted, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),
        new ArgStatus(222, R.string.en_file_modified, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),
        new ArgStatus(220, R.string.en_file_moved, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),
        new ArgStatus(226, R.string.en_file_opened, CAT_FILE, "file", null, null, false, false,
                    new Object[] { 1, R.string.pl_file, "f", 0 }),

        new ArgStatus(3000, R.string.en_accelerometer_gesture, CAT_SENSOR, "accelerometer_gesture", null, null, false, false,
                    new Object[] {
                    1, R.string.pl_name, "", 0,
                    1, R.string.pl_pattern, "acc", 0 }),
        new ArgStatus(3001, R.string.en_shake, CAT_SENSOR, "shake", null, null, false, false,
                new Object[] {
                0, R.string.pl_axis, "", 0,
                0, R.string.pl_sensitivity, "", 0,
                0, R.string.pl_duration, "", 0 }),
        new ArgStatus(309, R.string.en_steps, CAT_SENSOR, "steps", null, null, false, false,
                new Object[] {
                0, R.string.pl_number, "1:999999:1", 0 }),

        new ArgStatus(2003, R.string.en_missed_call, CAT_PHONE, "missed_call", "net.ixletro.android.tasker.MCALLMYUM", null, true, false,
                    new Object[] { 1, R.string.pl_caller, "p", 1 }),
        new ArgStatus(4, R.string.en_phone_idle, CAT_PHONE, "phone_idle", "android.intent.action.PHONE_STATE", null, true, false,
                    new Object[0]),
        new ArgStatus(2, R.string.en_phone_offhook, CAT_PHONE, "phone_offhook", "android.intent.action.PHONE_STATE", null, true, false,
                    new Object[0]),
        new ArgStatus(6, R.string.en_phone_ringing, CAT_PHONE, "phone_ringing", "android.intent.action.PHONE_STATE", null, true, false,
                    new Object[] { 1, R.string.pl_caller, "p", 1 }),

        new ArgStatus(8, R.string.en_received_data_sms, CAT_PHONE, "received_data_sms", "android.intent.action.DATA_SMS_RECEIVED", "sms", true, false,
                    new Object[] { 1, R.string.pl_sender, "sms", 1, 0, R.string.pl_port, "0:65535:?", 1,
                    1, R.string.pl_data, "t:3", 0 }),

        new ArgStatus(7, R.string.en_received_sms, CAT_PHONE, "received_sms", "net.ixletro.android.tasker.SMSUM", null, false, false,
                    new Object[] { 0, R.string.pl_type, "", 0, 1, R.string.pl_sender, "sms", 1, 1, R.string.pl_content, "t", 0 }),

        new ArgStatus(2010, R.string.en_sms_failure, CAT_PHONE, "sms_failure", null, null, false, false,
                    new Object[] { 1, R.string.pl_recipient, "sms", 1 }),
        new ArgStatus(2005, R.string.en_sms_success, CAT_PHONE,"sms_success", null, null, false, false,
                    new Object[] { 1, R.string.pl_recipient, "sms", 1 }),

        new ArgStatus(215, R.string.en_button_camera, CAT_HARDWARE, "camera_button", "android.intent.action.CAMERA_BUTTON", null, true, true,
                    new Object[0]),
        new ArgStatus(216, R.string.en_button_search_long, CAT_HARDWARE, "button_search_long", "android.intent.action.SEARCH_LONG_PRESS", null, true, false,
                    new Object[0]),

        new ArgStatus(134, R.string.en_media_mounted, CAT_HARDWARE, "media_mounted", "android.intent.action.MEDIA_MOUNTED", "file", true, false,
                    new Object[] { 1, R.string.pl_card_title, "t", 0, 0, R.string.pl_frequency, "", 0 }),
        new ArgStatus(136, R.string.en_media_removed, CAT_HARDWARE, "media_removed", "android.intent.action.MEDIA_REMOVED", "file", true, false,
                    new Object[0]),
        new ArgStatus(135, R.string.en_media_unmounted, CAT_HARDWARE, "media_unmounted", "android.intent.action.MEDIA_UNMOUNTED", "file", true, false,
                    new Object[0]),

        new ArgStatus(599, R.string.en_intent_received, CAT_SYSTEM, "intent_received", null, null, true, true,
                new Object[] {
                1, R.string.pl_action, "t:1:?", 0,
                0, R.string.pl_cat, "", 0,
                0, R.string.pl_cat, "", 0,
                1, R.string.pl_scheme, "t:1:?", 0,
                1, R.string.pl_mime_type, "mime:1:?", 0 }),

        new ArgStatus(411, R.string.en_boot_completed, CAT_SYSTEM, "boot_completed", "android.intent.action.BOOT_COMPLETED", null, false, true,
                    new Object[0]),

        new ArgStatus(413, R.string.en_shutdown, CAT_SYSTEM, "shutdown", "android.intent.action.ACTION_SHUTDOWN", null, true, true,
                    new Object[0]),

        new ArgStatus(422, R.string.en_device_storage_low, CAT_SYSTEM, null, "android.intent.action.DEVICE_STORAGE_LOW", null, true, true,
                    new Object[0]),

        new ArgStatus(429, R.string.en_locale_changed, CAT_SYSTEM, null, "android.intent.action.LOCALE_CHANGED", null, true, false,
                    new Object[0]),

        new ArgStatus(450, R.string.en_new_package, CAT_SYSTEM, "new_package", "android.intent.action.PACKAGE_ADDED", "package", true, false,
                new Object[] {
                1, R.string.pl_name, "pkgLabel", 0,
                1, R.string.pl_package, "pkgName", 0 }),
        new ArgStatus(453, R.string.en_package_updated, CAT_SYSTEM, "package_updated", "android.intent.action.PACKAGE_ADDED", "package", true, false,
                new Object[] {
                1, R.string.pl_name, "pkgLabel", 0,
                1, R.string.pl_package, "pkgName", 0 }),
        new ArgStatus(451, R.string.en_package_removed, CAT_SYSTEM, "package_removed", "android.intent.action.PACKAGE_REMOVED", "package", true, false,
                new Object[] {
                1, R.string.pl_package, "pkgName", 0 }),

        new ArgStatus(307, R.string.en_monitor_start, CAT_TASKER, "monitor_start", null, null, false, false,
                    new Object[0]),
        new ArgStatus(303, R.string.en_timer_change, CAT_TASKER, "timer_change", "net.ixletro.android.tasker.TIMERY", null, true, false,
                    new Object[] { 1, R.string.pl_task, "m", 0, 0, R.string.pl_type, "", 0 }),

        new ArgStatus(460, R.string.en_wallpaper_changed, CAT_SYSTEM, null, "android.intent.action.WALLPAPER_CHANGED", null, true, false,
                    new Object[0]),

        new ArgStatus(3060, R.string.en_variable_cleared, CAT_VARIABLE, "variable_cleared", null, null, false, false,
                    new Object[] { 1, R.string.pl_variable, "var", 0, 3, R.string.pl_user_vars_only, "", 0 }),
        new ArgStatus(3050, R.string.en_variable_set, CAT_VARIABLE, "variable_set", null, null, false, false,
                    new Object[] { 1, R.string.pl_variable, "var", 0, 1, R.string.pl_value, "t", 0, 3, R.string.pl_user_vars_only, "", 0 }),

        new ArgStatus(462, R.string.en_button_view_clicked, CAT_UI, "button_view_clicked", "net.ixletro.android.tasker.ACCESSY", null, true, false,
                new Object[] {
                1, R.string.pl_label, "t", 0,
                0, R.string.pl_button_type, "", 0,
                0, R.string.pl_click_length, "", 0,
                0, R.string.pl_new_button_state, "", 0 }),

        new ArgStatus(201, R.string.en_assist, CAT_UI, "assist", null, null, true, false,
                new Object[] { 2, R.string.pl_app, "", 0 }),

        new ArgStatus(3071, R.string.en_zoom_click, CAT_UI, "zoom_click", "net.ixletro.android.zoom.ACTION_CLICK", "widget", true, false,
                        new Object[] { 1, R.string.pl_widget_name, "t", 0, 1, R.string.pl_element_name, "t", 0 }),

        new ArgStatus(463, R.string.en_new_window, CAT_UI, "new_window", "net.ixletro.android.tasker.NWINNY", null, true, false,
                new Object[] {
                1, R.string.pl_label, "t", 0,
                0, R.string.pl_window_type, "", 0 }),

        new ArgStatus(461, R.string.en_new_notification, CAT_UI, "new_notification", "net.ixletro.android.tasker.NNORUM", null, true, false,
                new Object[] {
                2, R.string.pl_owner_application, "", 0,
                1, R.string.pl_title, "t", 0,
                1, R.string.pl_text, "t", 0,
                1, R.string.pl_subtext, "t", 0,
                1, R.string.pl_messages, "t", 0,
                1, R.string.pl_other_text, "t", 0,
                1, R.string.pl_cat, "ncat", 0,
                3, R.string.pl_new_only, "true", 0 }),

        new ArgStatus(464, R.string.en_notification_removed, CAT_UI, "new_notification", "net.ixletro.android.tasker.NREMOM", null, true, false,
                new Object[] {
                2, R.string.pl_owner_application, "", 0,
                1, R.string.pl_title, "t", 0,
                1, R.string.pl_text, "t", 0,
                1, R.string.pl_subtext, "t", 0,
                1, R.string.pl_other_text, "t", 0,
                1, R.string.pl_cat, "ncat", 0 }),

        new ArgStatus(2000, R.string.en_notification_clicked, CAT_UI, "notification_clicked", "net.ixletro.android.tasker.NOTORUM", null, false, false,
                        new Object[] {
                        2, R.string.pl_owner_application, "", 0,
                        1, R.string.pl_title, "t", 0 }),

        new ArgStatus(2050, R.string.en_quick_setting_clicked, CAT_SYSTEM, "quick_setting_clicked", "net.ixletro.android.tasker.QSORUM", null, false, false,
                        new Object[] {
                        1, R.string.pl_label, "t", 0 }),

        new ArgStatus(2075, R.string.en_custom_setting, CAT_SYSTEM, "custom_setting", null, null, false, false,
                new Object[] {
                0, R.string.pl_type, "", 0,
                1, R.string.pl_name, "sset", 0,
                1, R.string.pl_value, "t", 0 }),

        new ArgStatus(2076, R.string.en_nfc_tag, CAT_NET, "nfc_tag", null, null, false, false,
                new Object[] {
                1, R.string.pl_id, "nfctid", 0,
                1, R.string.pl_content, "nfctcont", 0 }),

        new ArgStatus(2077, R.string.en_secondary_app_opened, CAT_TASKER, "secondary_app_opened", null, null, false, false,
                        new Object[0]),

        new ArgStatus(2079, R.string.en_volume_long_press, CAT_HARDWARE, "volume_long_press", null, null, false, false,
                        new Object[] {
                        0, R.string.pl_type, "", 0,
                        1, R.string.pl_additional_time_check_help, "buttprsti", 0 }),


        new ArgStatus(425, R.string.en_email_received, CAT_THIRD_PARTY, "received_email", null, "email", true, true,
                    new Object[] { 1, R.string.pl_from, "t", 1, 1, R.string.pl_subject, "t", 0, 1, R.string.pl_receiving_account, "t", 1 }),

        new ArgStatus(446, R.string.en_gentlealarm, CAT_THIRD_PARTY, "gentle_alarm", null, null, true, false,
                        new Object[] {
                        0, R.string.pl_event, "", 0,
                        1, R.string.pl_name, "t", 0,
                        1, R.string.pl_message, "t", 0,
                        1, R.string.pl_profile, "t", 0,
                        0, R.string.pl_type, "", 0 }),

        new ArgStatus(428, R.string.en_kaloer_clock, CAT_THIRD_PARTY, "kaloer_clock", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0,
                1, R.string.pl_name, "t", 0 }),

        new ArgStatus(448, R.string.en_notifymyandroid, CAT_THIRD_PARTY, "notifymyandroid", "com.usk.app.notifymyandroid.NEW_NOTIFICATION", null, true, false,
                        new Object[] {
                        1, R.string.pl_app, "t", 0,
                        1, R.string.pl_event, "t", 0,
                        1, R.string.pl_description, "t", 0,
                        1, R.string.pl_url, "t", 0 }),

        new ArgStatus(444, R.string.en_pomodroido, CAT_THIRD_PARTY, "pomodroido", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0 }),

        new ArgStatus(445, R.string.en_radardroid, CAT_THIRD_PARTY, "radardroid", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0 }),

        new ArgStatus(447, R.string.en_redditnotify, CAT_THIRD_PARTY, "redditnotify", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0,
                0, R.string.pl_number, "", 0,
                1, R.string.pl_message, "t", 0 }),

        new ArgStatus(424, R.string.en_screebl, CAT_THIRD_PARTY, "screebl", ThirdParty.Screebl.action, null, true, false,
                        new Object[] {
                        0, R.string.pl_within_range, "", 0 }),

        new ArgStatus(426, R.string.en_widgetlocker, CAT_THIRD_PARTY, "widgetlocker", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0 }),

        new ArgStatus(427, R.string.en_openwatch, CAT_THIRD_PARTY, "openwatch", null, null, true, false,
                new Object[] {
                0, R.string.pl_event, "", 0 })

    };

    /**
     * Maps a category code to its name string resource. Its keys, CAT_BLANK included, are the full
     * set of categories and seed categoryCodes.
     */
    static public final Map<Integer, Integer>
            categoryNameRes = new HashMap<Integer, Integer>();

    /**
     * Maps a category code to the theme attribute of its icon; CAT_BLANK has no entry here.
     */
    static private Map<Integer, Integer>
            categoryIconRes = new HashMap<Integer, Integer>();
    /**
     * Maps a fully qualified view class name to a VIEW_* kind by exact match only, so a subclass
     * that is not listed falls to VIEW_NONDESCRIPT.
     */
    static private Map<String, Integer>
            viewClassTypes = new HashMap<String, Integer>();

    /**
     * Codes of events that are unavailable on this device. null means the set has not been
     * computed yet, and isEventAvailable then reports every code as available.
     */
    static private Set<Integer>
            disabledEvents = null;

    /**
     * Maps each built-in code to its spec, filled by the static initializer; plugin codes are
     * never keys.
     */
    static private Map<Integer, ArgStatus>
            specsByCode = new HashMap<Integer, ArgStatus>();

    /**
     * Maps a category code to its event codes, filled in table order and sorted by name in
     * sortEvents. The plugin and blank categories keep empty lists, because no table entry uses
     * them and plugins are counted through ConditionStore.
     */
    static private Map<Integer, List<Integer>>
            codesByCategory = new HashMap<Integer, List<Integer>>();

    /**
     * Localized event names, kept parallel to eventSpecs by index; null until initEventNames runs.
     */
    static private String[]
            eventNames = null;

    /**
     * Resolves each table entry's name resource with the given context and stores it at the same
     * index, so eventNames[i] names eventSpecs[i]. A later call replaces the whole array.
     */
    static public void initEventNames(Context context)
    {
        eventNames = new String[eventSpecs.length];
        
        // No format arguments are passed, so each name is the plain resource string.
        for (int i=0; i<eventSpecs.length; i++)
            eventNames[i] = ResourceUtil.getString(context, eventSpecs[i].getNameRes(), new Object[0]);
    }

    /**
     * Step order matters here: the per-category lists must exist before the table loop appends
     * codes to them.
     */
    static
    {
        viewClassTypes.put("android.widget.ImageButton", VIEW_IMAGEBUTTON);
        viewClassTypes.put("android.widget.ImageView", VIEW_IMAGEBUTTON); // treat as buttons
        viewClassTypes.put("android.widget.ToggleButton", VIEW_TOGGLEBUTTON);
        viewClassTypes.put("android.widget.CompoundButton", VIEW_TOGGLEBUTTON);
        viewClassTypes.put("android.widget.CheckBox", VIEW_CHECKBOX);
        viewClassTypes.put("android.widget.Button", VIEW_BUTTON);
        viewClassTypes.put("android.widget.TextView", VIEW_TEXT);
        viewClassTypes.put("com.android.launcher2.BubbleTextView", VIEW_BUTTON_LAUNCHER);


        categoryNameRes.put(CAT_DATETIME, R.string.cn_datetime);
        categoryNameRes.put(CAT_DISPLAY, R.string.cn_display);
        categoryNameRes.put(CAT_FILE, R.string.cn_file);
        categoryNameRes.put(CAT_HARDWARE, R.string.cn_hardware);
        categoryNameRes.put(CAT_NET, R.string.cn_net);
        categoryNameRes.put(CAT_SENSOR, R.string.cn_sensor);
        categoryNameRes.put(CAT_PHONE, R.string.cn_phone);
        categoryNameRes.put(CAT_PLUGIN, R.string.cn_plugin);        
        categoryNameRes.put(CAT_POWER, R.string.cn_power);
        categoryNameRes.put(CAT_SYSTEM, R.string.cn_system);
        categoryNameRes.put(CAT_VARIABLE, R.string.cn_variable);        
        categoryNameRes.put(CAT_TASKER, R.string.cn_tasker);
        categoryNameRes.put(CAT_UI, R.string.cn_ui);
        categoryNameRes.put(CAT_THIRD_PARTY, R.string.cn_third_party);
        categoryNameRes.put(CAT_BLANK, R.string.blank);        

        categoryIconRes.put(CAT_DISPLAY, R.attr.iconDisplay);
        categoryIconRes.put(CAT_FILE, R.attr.iconDir);
        categoryIconRes.put(CAT_HARDWARE, R.attr.iconComputer);
        categoryIconRes.put(CAT_NET, R.attr.iconNetwork);
        categoryIconRes.put(CAT_SENSOR, R.attr.iconSensor);
        categoryIconRes.put(CAT_PHONE, R.attr.iconPhone);
        categoryIconRes.put(CAT_PLUGIN, R.attr.iconPlugin);                
        categoryIconRes.put(CAT_POWER, R.attr.iconBattery);
        categoryIconRes.put(CAT_SYSTEM, R.attr.iconAndroid);
        categoryIconRes.put(CAT_TASKER, R.attr.iconAction);
        categoryIconRes.put(CAT_VARIABLE, R.attr.iconVariable);
        categoryIconRes.put(CAT_THIRD_PARTY, R.attr.iconThirdParty);
        categoryIconRes.put(CAT_DATETIME, R.attr.iconContextTime);
        categoryIconRes.put(CAT_UI, R.attr.iconHandy);


        // events in order, by category
        for (int categoryCode : categoryNameRes.keySet())
        {
            // HashMap key order is unspecified, so categoryCodes starts in arbitrary order until
            // sortEvents reorders it.
            categoryCodes.add(categoryCode);
            codesByCategory.put(categoryCode, new ArrayList<Integer>());
        }

        for (int i=0; i<eventSpecs.length; i++)
        {
            ArgStatus spec = eventSpecs[i];

            // Each spec is registered three ways: by code, in overall table order, and under its
            // category.
            specsByCode.put(spec.code, spec);
            eventCodes.add(spec.code);
            // If the spec's category is not a key of categoryNameRes, get returns null and this
            // line throws, which aborts class initialization.
            codesByCategory.get(spec.category).add(spec.code);
        }

    }

    /**
     * Reads the count through getSpec, so every plugin code gets the shared plugin spec's count.
     */
    static public int getArgCount(int eventCode)
    {
        return getSpec(eventCode).getArgCount();
    }

    static public int getCategory(int eventCode)
    {
        return getSpec(eventCode).getCategory();
    }

    /**
     * The returned type code drives other methods: isOptionalArg treats 1 as optional unless the
     * argument is a file, and appendXml treats 0 as a choice or value argument.
     */
    static public int getArgType(int eventCode, int argIndex)
    {
        return getSpec(eventCode).getArgType(argIndex);
    }

    static public String getArgName(int eventCode, int argIndex)
    {
        return getSpec(eventCode).getArgName(argIndex);
    }

    /**
     * Looks up specsByCode directly rather than going through getSpec, so it accepts built-in
     * codes only, because a plugin code finds no spec. The flags come from the argument's name
     * string.
     */
    static public int getArgKind(int eventCode, int argIndex)
    {
        return ArgTypes.getFlags(specsByCode.get(eventCode).getArgName(argIndex));
    }

    /**
     * Returns the same value as getArgKind: ArgTypes flags derived from the argument's name
     * string.
     */
    static public int getArgFlags(int eventCode, int argIndex)
    {
        return ArgTypes.getFlags(specsByCode.get(eventCode).getArgName(argIndex));
    }

    /**
     * Goes through getArgName and getSpec, so plugin codes resolve against the shared plugin spec.
     */
    static public int getArgVariableType(int eventCode, int argIndex)
    {
        return ArgTypes.getVariableType(getArgName(eventCode, argIndex));
    }

    /**
     * Loads the argument's label resource as a plain string with no format arguments.
     */
    static public String getArgLabel(final Resources res, final int eventCode, final int argIndex)
    {
        return ResourceUtil.getString(res, getSpec(eventCode).getArgLabelRes(argIndex), new Object[0]);
    }

    /**
     * Converts a position in the current category order to a code; the result for a given index
     * changes after sortEvents reorders categoryCodes.
     */
    static public int getCategoryCode(int categoryIndex)
    {
        return categoryCodes.get(categoryIndex);
    }

    static public int getEventCodeAt(int categoryIndex, int eventIndex)
    {
        int catCode = categoryCodes.get(categoryIndex);
        // A position in the plugin category indexes into ConditionStore's plugin list, because
        // codesByCategory holds no plugin codes; eventIndex 0 here returns the first registered
        // plugin's code.
        if (catCode == CAT_PLUGIN)
            return ConditionStore.getPluginCode(ConditionStore.ConditionKind.Event, eventIndex);
        return codesByCategory.get(catCode).get(eventIndex);
    }

    static public int getEventCount(int categoryIndex)
    {
        // Uses the same split as getEventCodeAt, so the counts and indexes for the plugin category
        // stay consistent with each other.
        int catCode = categoryCodes.get(categoryIndex);
        if (catCode == CAT_PLUGIN)
            return ConditionStore.getPluginCount(ConditionStore.ConditionKind.Event);
        return codesByCategory.get(catCode).size();
    }

    static public String getSpecName(int eventCode)
    {
        return getSpec(eventCode).getSpecName();
    }

    public static String getEventDisplayName(int eventCode)
    {
        // Built-in codes take their name from eventNames, so initEventNames must have run first.
        // Plugin codes ask ConditionStore instead.
        if (eventCode < FIRST_PLUGIN_EVENT_CODE)
        {
            // look up by code rather than by position
            String name = null;
            // Looks the code up by scanning the whole table, so the cost is linear in its size.
            // With unique codes exactly one entry matches; with no match, name stays null.
            for (int i=0; i<eventSpecs.length; i++)
            {
                if (eventSpecs[i].getCode() == eventCode)
                    name = eventNames[i];
            }

            // getCategory goes through getSpec, so a built-in code with no table entry throws
            // NullPointerException here. An event in the removed category is shown as "[REMOVED] "
            // followed by its name.
            if (getCategory(eventCode) == CAT_BLANK)
                return "[REMOVED] " + name;

            return name;
        }
        else
            return ConditionStore.getPluginName(ConditionStore.ConditionKind.Event, eventCode);
    }

    static public boolean isBroadcastEvent(int eventCode)
    {
        // Plugin codes answer from the shared plugin spec's broadcast flag.
        return getSpec(eventCode).isBroadcast();
    }

    static public boolean isSupported(int code) {
        // Plugin codes are reported unsupported without consulting pluginSpec; built-in codes read
        // their own spec's flag.
        if (isPluginEvent(code)) {
            return false;
        }
        return getSpec(code).isSupported();
    }

    /**
     * Category codes come from the CAT_* set; CAT_POWER, for example, gives the localized power
     * category name.
     */
    static public String getCategoryName(final Resources res, int category)
    {
        return ResourceUtil.getString(res, categoryNameRes.get(category), new Object[0]);
    }

    static public String getIntentAction(int eventCode)
    {
        return getSpec(eventCode).getIntentAction();
    }

    /**
     * Collects the code of every built-in spec whose supported flag is false. The result is a
     * HashSet, so it has no order, and plugin codes never appear because pluginSpec is not in
     * specsByCode.
     */
    static public Set<Integer> getUserEventCodes()
    {
        Set<Integer> eventCodes = new HashSet<Integer>();

        for (Map.Entry<Integer, ArgStatus> item : specsByCode.entrySet())
        {
            ArgStatus spec = item.getValue();
            if (!spec.isSupported())
                eventCodes.add(item.getKey());
        }

        return eventCodes;
    }

    /**
     * Returns one less than the number of categories, so callers that loop over indexes below this
     * count leave out the last entry of categoryCodes in its current order.
     */
    static public int getCategoryCount() {
        return categoryCodes.size()-1;
    }

    /**
     * Names the receiver class for the three phone-state events and for notification clicks; any
     * other code, plugins included, gets null.
     */
    static public String getReceiverClassName(int eventCode)
    {
        String name = null;

        switch (eventCode)
        {
            case EVENT_PHONE_RINGING:
            case EVENT_PHONE_OFFHOOK:
            case EVENT_PHONE_IDLE:
                name = ReceiverStaticPhoneState.class.getName();
                break;

            case EVENT_NOTIFICATION_CLICKED:
                name = ReceiverStaticNotification.class.getName();
                break;
        }

        return name;
    }

    static public int getCategoryIcon(int category)
    {
        // The stored attribute id is unboxed to int, so a category with no icon entry, such as
        // CAT_BLANK, throws NullPointerException.
        return categoryIconRes.get(category);
    }

    /**
     * True only for codes in the built-in table; plugin codes are not keys, so they give false.
     */
    static public boolean hasEvent(int eventCode)
    {
        return specsByCode.containsKey(eventCode);
    }

    /**
     * Before the first refresh the set is null and every code counts as available. The method is
     * synchronized on the class, matching the refresh that replaces the set.
     */
    public static synchronized boolean isEventAvailable(int eventCode) {
        return (disabledEvents == null || !disabledEvents.contains(eventCode));
    }

    /**
     * Rebuilds the set only when none exists yet or now is true, so a later call with now false
     * keeps the earlier result. A fresh set is assigned before any check runs, and
     * updateDisabledForPackages writes into that set, so the assignment must come first.
     */
    public static synchronized void refreshDisabledEvents(Context context, boolean now) {
        if (disabledEvents == null || now) {
            disabledEvents = new HashSet<Integer>();
            int apiLevel = CommonUtil.getSdkInt();

            // With no PackageManager, the alarm, package-based and SMS checks are all skipped, and
            // those events stay enabled.
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // The alarm events stay enabled if any one known clock package is installed; the
                // loop stops at the first match.
                boolean foundAlarmPackage = false;
                for (String packageName : ThirdParty.Alarm.Clock.packages) {
                    if (PackageUtil.isInstalled(pm, packageName)) {
                        Logger.debug("EventSpecs", "alarm package:" + packageName);
                        foundAlarmPackage = true;
                        break;
                    }
                }
                if (!foundAlarmPackage) {
                    Logger.debug("EventSpecs", "no known alarm package found");
                    disabledEvents.add(EVENT_ALARM_ALERT);
                    disabledEvents.add(EVENT_ALARM_DONE);
                }
                // Adds or removes the package-dependent third-party events, depending on which
                // packages are installed.
                updateDisabledForPackages(pm);

                // The plain SMS event needs the device to be able to receive SMS, as judged from
                // the package manager.
                if (!CommonUtil.canReceiveSms(pm))
                    disabledEvents.add(EVENT_SMS_RECEIVED);
            }

            // The notification-removed event depends only on notification access.
            if (!NotificationAccess.isAvailable()) {
                disabledEvents.add(EVENT_NEW_NOTIFICATION_REMOVED);
            }
            
            if (!QuickSettings.isAvailable()) {
                disabledEvents.add(EVENT_QUICK_SETTING_CLICKED);
            }

            // The data SMS event is disabled on platform levels below KITKAT.
            if (apiLevel < Build.VERSION_CODES.KITKAT) {
                disabledEvents.add(EVENT_SMS_RECEIVED_DATA);
            }

            // The gesture and shake events both depend on an accelerometer, so a device without
            // one loses both.
            if (!CommonUtil.hasSensor(context, Sensor.TYPE_ACCELEROMETER)) {
                disabledEvents.add(EVENT_ACCELEROMETER_GESTURE);
                disabledEvents.add(EVENT_SHAKE);
            }

            if (!CommonUtil.hasSensor(context, Sensor.TYPE_STEP_COUNTER)) {
                disabledEvents.add(EVENT_STEPS);
            }

            // The accessibility-based events are disabled only when the accessibility service is
            // not both running and enabled and no alternative is available.
            boolean accessibility = MyAccessibilityService.isRunning() && MyAccessibilityService.isEnabled(context);
            if (!accessibility && !AccessibilityAlternative.isAvailable()) {
                // In that case the new-notification event still survives if notification access is
                // available.
                if (!NotificationAccess.isAvailable())
                    disabledEvents.add(EVENT_NEW_NOTIFICATION);

                disabledEvents.add(EVENT_NOTIFICATION_CLICKED);

                disabledEvents.add(EVENT_NEW_WINDOW);
                disabledEvents.add(EVENT_BUTTON_VIEW_CLICKED);
            }

            // Codes listed by DisabledFeatures are added last, on top of the results of every
            // device check.
            disabledEvents.addAll(DisabledFeatures.getInstance().getDisabledEventCodes());
        }
    }
    
    /**
     * True in every case for the new-window, button-click and notification-click events. True for
     * the new-notification event only when notification access is unavailable.
     */
    public static boolean isEventRestricted(TaskerEvent event) {
        int eventCode = event.getCode();
        return ((eventCode == EVENT_NEW_NOTIFICATION && !NotificationAccess.isAvailable()) || (eventCode == EVENT_NEW_WINDOW) ||
                (eventCode == EVENT_BUTTON_VIEW_CLICKED) || (eventCode == EVENT_NOTIFICATION_CLICKED));
    }

    /**
     * Always true for the notification-removed event. True for the new-notification event only
     * when notification access is available, the opposite condition from isEventRestricted for
     * that code.
     */
    public static boolean isPlatformRestricted(int eventCode) {
        return (eventCode == EVENT_NEW_NOTIFICATION && NotificationAccess.isAvailable()) || (eventCode == EVENT_NEW_NOTIFICATION_REMOVED);
    }

    static public int getViewTypeCode(String viewClassName)
    {
        // Matches the class name exactly: "android.widget.CheckBox" gives VIEW_CHECKBOX (4), while
        // null or an unlisted class gives VIEW_NONDESCRIPT (99).
        return (viewClassName != null) && viewClassTypes.containsKey(viewClassName) ? viewClassTypes.get(viewClassName) : VIEW_NONDESCRIPT;
    }

    static public boolean isOptionalArg(int eventCode, int argIndex)
    {
        // An argument is optional when its type code is 1 and it is not a file argument. The SMS
        // event's sender (type 1, name "sms") is optional; the file events' "f" argument is not.
        return ((EventSpecs.getArgType(eventCode, argIndex) == 1)
                && !EventSpecs.isFileArg(eventCode, argIndex));
    }

    static public boolean isSecureArg(int eventCode, int argIndex) {
        // Whether an argument is secure depends only on its name string, checked through ArgTypes.
        return ArgTypes.isSecure(getSpec(eventCode).getArgName(argIndex));
    }

    static public boolean isFileArg(int eventCode, int argIndex)
    {
        // File arguments are every argument of the accelerometer gesture event, the custom setting
        // event's argument at index 1, and any argument named "f".
        return ((eventCode == EVENT_ACCELEROMETER_GESTURE) || (eventCode == EVENT_CUSTOM_SETTING && argIndex == 1) ||
                EventSpecs.getArgName(eventCode, argIndex).equals("f"));
    }

    static public ParamTypes.ParamKind getArgPrivacy(int eventCode, int argIndex) {
        // Plugin codes read the privacy kind from the shared plugin spec.
        return getSpec(eventCode).getArgPrivacy(argIndex);
    }

    /**
     * Returns the choice labels for an argument, taken either from TimerTypes or from a
     * string-array resource, or null when the argument has none; arrayCode -1 means no resource
     * was chosen. Several events ignore argIndex and return the same array for every argument; the
     * SMS event, for example, returns message types for its sender and content too.
     */
    static public String[] getArgOptions(final Resources res, final int eventCode, final int argIndex)
    {
        String[] options = null;
        int arrayCode = -1;

        switch (eventCode)
        {
            case EVENT_NEW_WINDOW:
                arrayCode = R.array.window_types;
                break;

            case EVENT_CUSTOM_SETTING:
                arrayCode = R.array.secure_settings_sources;
                break;

            case EVENT_VOLUME_LONG_PRESS:
                // Only the first argument of the volume long press event has choices; its
                // time-check argument returns null.
                if (argIndex == 0)
                    arrayCode = R.array.volume_long_press_sources;
                break;

            case EVENT_INTENT_RECEIVED:
                // The two category arguments at indexes 1 and 2 share one category list; the
                // action, scheme and MIME type arguments get null.
                if ((argIndex == 1) || (argIndex == 2))
                    arrayCode = R.array.android_intent_categories;
                break;

            case EVENT_TIMER_CHANGE:
                if (argIndex == 1)
                    options = TimerTypes.getNames(res);
                break;

            case EVENT_KALOERCLOCK:
                arrayCode = R.array.kaloer_clock_event_actions;
                break;

            case EVENT_SMS_RECEIVED:
                arrayCode = R.array.message_types;
                break;

            case EVENT_BUTTON_VIEW_CLICKED:
                // Index 1 gives button types, index 2 click lengths, and any other index, 0
                // included, button states.
                if (argIndex == 1)
                    arrayCode = R.array.button_types;
                else
                if (argIndex == 2)
                    arrayCode = R.array.button_click_length;
                else
                    arrayCode = R.array.button_states;
                break;



            case EVENT_SHAKE:
                // Index 0 gives axes, index 2 lengths, and any other index grades.
                if (argIndex == 2)
                    arrayCode = R.array.five_lengths;
                else
                if (argIndex == 0)
                    arrayCode = R.array.axis;
                else
                    arrayCode = R.array.five_grades;
                break;

            case EVENT_GENTLE_ALARM:
                // Index 0 gives the event list; any other index gives the types list.
                if (argIndex == 0)
                    arrayCode = R.array.gentle_alarm_events;
                else
                    arrayCode = R.array.gentle_alarm_types;
                break;

            case EVENT_POMODROIDO:
            // These two events share one action list.
            case EVENT_RADARDROID:
                arrayCode = R.array.pomodroido_event_actions;
                break;

            case EVENT_WIDGETLOCKER:
                arrayCode = R.array.widgetlocker_event_actions;
                break;

            case EVENT_OPENWATCH:
                arrayCode = R.array.openwatch_event_actions;
                break;

            case EVENT_REDDITNOTIFY:
                if (argIndex == 0)
                    arrayCode = R.array.redditnotify_event_actions;
                break;

            case EVENT_SCREEBL:
                arrayCode = R.array.yes_no;
                break;

        }

        // A TimerTypes list takes precedence; otherwise the resource array is loaded only when a
        // resource was chosen, and null is returned when none was.
        if (options != null)
            return options;
        else
            return arrayCode != -1 ? ResourceUtil.getStringArray(res, arrayCode) : null;
    }

    /**
     * The accessibility event types the event is detected from.
     * Returns 0 for events not listed. For button view clicked, arg 2 maps value 1 to 1 and value
     * 2 to 2. Any other value maps to 3.
     */
    public static int getAccessibilityEventTypes(TaskerEvent event) {
        int ret = 0;

        switch (event.getCode()) {
            case EVENT_NEW_NOTIFICATION:
                ret = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
                break;

            case EVENT_NEW_WINDOW:
                ret = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                break;

            case EVENT_BUTTON_VIEW_CLICKED:
                // Argument 2 of the button view clicked spec is its click-length choice.
                int buttonClickType = event.getArg(2).getIntValue();
                if (buttonClickType == 1)
                    ret = AccessibilityEvent.TYPE_VIEW_CLICKED;
                else
                if (buttonClickType == 2)
                    ret = AccessibilityEvent.TYPE_VIEW_LONG_CLICKED;
                else
                    ret = 3;
                break;

            case EVENT_NOTIFICATION_CLICKED:
                ret = AccessibilityEvent.TYPE_VIEW_CLICKED;
                break;
        }

        return ret;
    }

    static public boolean isEmailEvent(String actualEvent) {
        // True when the action string matches the received-email action of one of the known email
        // packages.
        return getEmailPackage(actualEvent) != null;
    }

    static public String getEmailPackage(String actualEvent) {
        // Rebuilds each package's action string, compares it exactly and returns the first
        // matching package, so "a.b.intent.action.EMAIL_RECEIVED" returns "a.b"; null when nothing
        // matches.
        for (String emailPackageName : ThirdParty.Email.packages)
            if (actualEvent.equals(emailPackageName + ".intent.action.EMAIL_RECEIVED"))
                return emailPackageName;
        return null;
    }

    static public ArgStatus getSpec(int eventCode)
    {
        // All plugin codes get pluginSpec. A built-in code with no table entry gets null, which
        // the getters built on this method then dereference.
        return isPluginEvent(eventCode) ? pluginSpec : specsByCode.get(eventCode);
    }

    static public boolean isPluginEvent(int code) {
        // 10000 and above are plugin codes; 9999 is not.
        return code >= FIRST_PLUGIN_EVENT_CODE;
    }

    static public int indexOfCategory(int category) {
        // Returns the category's position in the current order, or -1 when the code is not a
        // category.
        return categoryCodes.indexOf(category);
    }
    
    static public void sortEvents(Context context) {
        // Both steps depend on localized names, so initEventNames must run first. CategoryOrderer
        // reorders categoryCodes in place, using the name resources.
        CategoryOrderer.orderCategories(context, CAT_THIRD_PARTY, CAT_BLANK, categoryCodes, categoryNameRes);

        // sort each category of event codes
        for (List<Integer> catEvents : codesByCategory.values()) {
            // Sorts each category's codes case-insensitively by display name. Every comparison
            // rescans the table through getEventDisplayName.
            Collections.sort(catEvents, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return getEventDisplayName(lhs).compareToIgnoreCase(getEventDisplayName(rhs));
                }
            });
        }
    }

    /**
     * Writes the opening of an event element without closing it, e.g. <event code="203"
     * nameLocal="..." catNameLocal="..." argCount="0"; the caller then appends either ">" with
     * child elements or "/>".
     */
    public static void appendEventTag(StringBuilder sb, String eventTag, int code, String nameLocal, int argCount, String catNameLocal) {
        sb.append("<");
        sb.append(eventTag);
        sb.append(" ");
        sb.append(""+"code");
        sb.append("=\"");
        sb.append(code);
        sb.append("\" ");
        sb.append("nameLocal");
        sb.append("=\"");
        sb.append(nameLocal);
        sb.append("\" ");
        // catNameLocal is omitted entirely when null, so appendAllEvents-style tags carry only the
        // attributes given.
        if (catNameLocal != null) {
            sb.append("catNameLocal");
            sb.append("=\"");
            sb.append(catNameLocal);
            sb.append("\" ");
        }

        sb.append("argCount");
        sb.append("=\"");
        sb.append(argCount);
        sb.append("\""); // no trailing space

    }

    /**
     * Writes one arg element on a new tab-indented line. The privacy attribute is the lowercase
     * enum name, and contentType is added only when it is non-null.
     */
    public static void appendArgTag(StringBuilder sb, int num, String nameLocal, String dataType, String contentType,
                             String[] options, boolean optional, ParamTypes.ParamKind privacyKind)
    {
        sb.append("\n\t");
        sb.append("<");
        sb.append("arg");
        sb.append(" ");
        sb.append(""+"num");
        sb.append("=\"");
        sb.append(num);
        sb.append("\" ");
        sb.append(""+"nameLocal");
        sb.append("=\"");
        sb.append(nameLocal);
        sb.append("\" ");
        sb.append(""+"dataType");
        sb.append("=\"");
        sb.append(dataType);
        sb.append("\" ");
        sb.append(""+"optional");
        sb.append("=\"");
        sb.append(optional);
        sb.append("\" ");
        sb.append(""+"privacy");
        sb.append("=\"");
        sb.append(privacyKind.toString().toLowerCase());
        sb.append("\"");

        if (contentType != null) {
            sb.append(' ');
            sb.append(""+"contentType");
            sb.append("=\"");
            sb.append(contentType);
            sb.append("\"");
        }

        // With null options the element closes itself. Otherwise it holds one option child per
        // entry, numbered from 0 in array order, and ends with a matching end tag.
        if (options == null)            
            sb.append("/>");
        else {
            sb.append(">\n");
            int optionNum=0;
            for (String option : options) {
                sb.append("\t\t<");
                sb.append(""+"option");
                sb.append(" ");
                sb.append(""+"num");
                sb.append("=\"");
                sb.append(optionNum);
                sb.append("\" ");
                sb.append(""+"labelLocal");
                sb.append("=\"");
                sb.append(option);
                sb.append("\"");
                sb.append("/>\n");
                optionNum++;
            }
            sb.append("\t</");
            sb.append(""+"arg");
            sb.append(">");
        }
    }

    /**
     * Emits a bare, self-closed event tag that carries only the code attribute, first for each
     * built-in code in table order and then for each plugin code from ConditionStore.
     */
    public static void appendAllEvents(StringBuilder sb) {

        // Works on a copy, so appending plugin codes leaves the eventCodes field unchanged.
        List<Integer> codes = new ArrayList<Integer>();
        codes.addAll(eventCodes);
        for (int i = 0; i < ConditionStore.getPluginCount(ConditionStore.ConditionKind.Event); i++)
            codes.add(ConditionStore.getPluginCode(ConditionStore.ConditionKind.Event, i));

        for (int code : codes) {
            appendOpenTag(sb, "event", code, null);
            sb.append("/>\n");
        }

    }

    /**
     * Writes "<tag code=\"N\"", plus nameLocal when it is non-null, and leaves the element open
     * for the caller to finish.
     */
    public static void appendOpenTag(StringBuilder sb, String eventTag, int code, String nameLocal) {
        sb.append("<");
        sb.append(eventTag);
        sb.append(' ');
        sb.append(""+"code");
        sb.append("=\"");
        sb.append(code);
        sb.append("\"");

        if (nameLocal != null) {
            sb.append(' ');
            sb.append(""+"nameLocal");
            sb.append("=\"");
            sb.append(nameLocal);
            sb.append("\"");
        }
    }

    /**
     * Writes a full description of every built-in event in table order; plugins are not included.
     * An event with arguments gets child arg elements, and one with none gets a self-closed
     * element. Display names require initEventNames to have run.
     */
    static public void appendXml(final Resources res, StringBuilder sb)
    {
        String eventTag = "event";

        for (int code : eventCodes)
        {
            int argCount = EventSpecs.getArgCount(code);
            int category = EventSpecs.getCategory(code);

            appendEventTag(sb, eventTag, code, EventSpecs.getEventDisplayName(code),
                    argCount, getCategoryName(res, category));

            // The tag from appendEventTag is still open here, so it is closed with ">" before the
            // children or with "/>" when there are none.
            if (argCount > 0)
            {
                sb.append(">"); // no trailing space
            
                for (int i=0; i<argCount; i++)
                {
                    int argType = getArgType(code, i);

                    String 	argNameLocal = getArgLabel(res, code, i),
                            argDataType = ArgTypes.getDataTypeName(argType),
                            argContentType = argDataType,
                            options[] = null;

                    // A type 0 argument is a choice list when getArgOptions returns labels and a
                    // value-or-variable field otherwise. Other types keep their data type name as
                    // the content type.
                    if (argType == 0) {
                        options = EventSpecs.getArgOptions(res, code, i);
                        if (options != null)
                            argContentType = "option";
                        else
                            argContentType = "valueOrVariable";
                    }


                    appendArgTag(sb, i, argNameLocal, argDataType, argContentType, options,
                            EventSpecs.isOptionalArg(code, i), getArgPrivacy(code, i));
                }

                // Closes the element that was opened for an event with arguments; each event ends
                // with a newline.
                sb.append("\n</");
                sb.append(eventTag);
                sb.append(">\n");
            }

            else
                sb.append("/>\n");
        }

    }

    /**
     * Writes into disabledEvents, so it needs the set that refreshDisabledEvents creates; with a
     * null set it throws NullPointerException. Each event is removed when its package is present
     * and added when it is absent, so calling this again updates the same set in both directions.
     */
    static public void updateDisabledForPackages(PackageManager pm) {
        // gentle alarm
        if (PackageUtil.isInstalledWithVersion(pm, "com.mobitobi.android.gentlealarm", 0x4b) ||
                PackageUtil.isInstalledWithVersion(pm, "com.mobitobi.android.gentlealarmbeta", 0x4b) ||
                PackageUtil.isInstalledWithVersion(pm, "com.mobitobi.android.gentlealarmtrial", 0x4b))
            disabledEvents.remove(EVENT_GENTLE_ALARM);
        else
            disabledEvents.add(EVENT_GENTLE_ALARM);

        // The email event stays enabled if any known email package is installed.
        updateDisabledForPackage(pm, ThirdParty.Email.packages, EVENT_EMAIL);

        // screebl
        updateDisabledForPackage(pm, ThirdParty.Screebl.packages, EVENT_SCREEBL);

        // This array is parallel to eventCodes below: the package at each position enables or
        // disables the event code at the same position, so both arrays must keep the same order
        // and length.
        final String[] widgetPackages = { "net.ixletro.android.zoom",
                "com.teslacoilsw.widgetlocker",
                "net.artifix.pomodroido",
                "com.ventel.android.radardroid2",
                "com.smartmadsoft.openwatch",
                "org.kaloersoftware.kaloerclock",
                "com.gray101.redditnotify",
                "com.usk.app.notifymyandroid"

        };

        // This local array hides the eventCodes field for the rest of the method.
        final int[] eventCodes = { EVENT_ZOOM_CLICK,
                EVENT_WIDGETLOCKER,
                EVENT_POMODROIDO,
                EVENT_RADARDROID,
                EVENT_OPENWATCH,
                EVENT_KALOERCLOCK,
                EVENT_REDDITNOTIFY,
                EVENT_NOTIFYMYANDROID };

        // pi advances once per package in both branches, which keeps the two arrays aligned.
        int pi = 0;
        for (String packageName : widgetPackages)
            if (!PackageUtil.isInstalled(pm, packageName))
                disabledEvents.add(eventCodes[pi++]);
            else
                disabledEvents.remove(eventCodes[pi++]);

    }

    /**
     * Enables the event when any listed package is installed and disables it otherwise;
     * disabledEvents must already exist.
     */
    static public void updateDisabledForPackage(PackageManager pm, String packages[], int eventCode) {
        if (PackageUtil.isAnyInstalled(pm, packages))
            disabledEvents.remove(eventCode);
        else
            disabledEvents.add(eventCode);
    }

    /**
     * Builds an intent with the done action of the first installed clock package, using the same
     * index into the parallel doneActions array; returns null when no such package is installed.
     */
    static public Intent getAlarmIntent(PackageManager pm) {
        Intent intent = null;
        int found = PackageUtil.indexOfInstalled(pm, ThirdParty.Alarm.Clock.packages);
        if (found != -1)
            intent = new Intent(ThirdParty.Alarm.Clock.doneActions[found]);

        return intent;
    }

    /**
     * Reads comma-separated x,y,z triples into the three lists. "1,2,3,4,5,6" adds 1 and 4 to gx,
     * 2 and 5 to gy, and 3 and 6 to gz. Each part is trimmed, so spaces around commas are
     * accepted.
     */
    static public boolean parseGestureData(String gestureString, List<Float> gx, List<Float> gy, List<Float> gz) {
        String[] parts = gestureString.split(",");
        boolean ok = false;
        if (parts.length > 0) {
            try {
                int position = 0;
                // Returns true only if every part parses and the count is a multiple of three. On
                // failure the lists keep whatever was added before the error, so "1,2" leaves one
                // value in gx and one in gy.
                while (position < parts.length) {
                    gx.add(new Float(parts[position++].trim()));
                    gy.add(new Float(parts[position++].trim()));
                    gz.add(new Float(parts[position++].trim()));
                }
                ok = true;
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.error("EventSpecs", "parseGestureData", e);
            } catch (NumberFormatException e) {
                Logger.error("EventSpecs", "parseGestureData", e);
            }

        } else
            Logger.debug("EventSpecs", "parseGestureData: no items");

        return ok;
    }

    /**
     * Returns the names of all events outside CAT_BLANK, sorted by plain case-sensitive String
     * order, unlike the case-insensitive order used in sortEvents.
     */
    static public List<String> getEventNamesVisible() {
        List<String> names = new ArrayList<String>();
        int i = 0;
        // The counter i walks eventSpecs in step with eventNames, which relies on the two arrays
        // being parallel.
        for (String name : eventNames)
            if (eventSpecs[i++].getCategory() != CAT_BLANK)
                names.add(name);

        Collections.sort(names);
        return names;
    }

    /**
     * Matches exactly against built-in names first, then plugin names; returns -1 for null or for
     * no match.
     */
    public static int getEventCodeByName(String eventName) {
        int code = -1;
        if (eventName != null) {
            // The index found in eventNames is also the index of the spec in eventSpecs.
            int index = CommonUtil.indexOf(eventName, eventNames);
            if (index != -1)
                code = eventSpecs[index].getCode();
            else if (ConditionStore.hasPlugin(ConditionStore.ConditionKind.Event, eventName))
                code = ConditionStore.getPluginCodeByName(ConditionStore.ConditionKind.Event, eventName);
        }
        return code;
    }

    /**
     * Writes the built-in events first, then appends the plugin features to the same matches list.
     */
    public static void populateEventList(Context context, FeatureHost featureHost, boolean sort, List<ActionMatch> matches)  {

        // build list of events
        FeatureStateWriter.writeFeatures(context, featureHost, ActionMatch.FeatureStateKind.FeatureEvent, eventNames, "eh", eventSpecs, sort, matches);

        // plugins
        ConditionStore.addFeatures(context, featureHost, ConditionStore.ConditionKind.Event, ActionMatch.FeatureStateKind.FeatureEventPlugin, matches);
    }

    /**
     * Collects the built-in names that match the filter, adds the matching plugin names, then
     * sorts the combined list with ConditionStore's ordering.
     */
    static public List<String> getEventNamesFor(String filter) {
        List<String> names = CommonUtil.filter(eventNames, filter);
        ConditionStore.addMatchingNames(ConditionStore.ConditionKind.Event, filter, names);
        ConditionStore.sortNames(ConditionStore.ConditionKind.Event, names);

        return names;
    }
}
