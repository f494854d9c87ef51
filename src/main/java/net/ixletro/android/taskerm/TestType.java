package net.ixletro.android.taskerm;

/**
 * The seven test actions (codes 342 to 348) that the old test action 115 was split into. Each
 * lists, in the order of its type options, the old type numbers it took over.
 */
public enum TestType {
    Category(342, "Connection Type:0", "Mobile Data:1", "Wifi:2"),
    Kind(343, "App Running:3", "App Installed:4", "App Version:5"),
    // Options 1 and 2 read a calendar, named in the data arg.
    Variant(344, "Time Zone:6", "Calendar Title:7", "Calendar Location:8", "Locale:9"),
    Mode(345, "Media Playing:10", "Volume:11"),
    Flavor(346, "Contact Name:12", "Contact Photo:13", "Contact Number:14"),
    Band(347, "Orientation:15", "Display State:16"),
    Family(348, "Uptime:17", "Storage:18", "Battery:19");

    public static final class Sync {
        public enum Setting { Account, MasterSync, Calendar }
    }

    public final int code;
    private final String[] names;
    private final int[] oldTypes;

    TestType(int code, String... options) {
        this.code = code;
        names = new String[options.length];
        oldTypes = new int[options.length];
        for (int i = 0; i < options.length; i++) {
            String[] parts = options[i].split(":");
            names[i] = parts[0];
            oldTypes[i] = Integer.parseInt(parts[1]);
        }
    }

    /**
     * The option index of an old type number, or -1 when this action did not take it over.
     */
    public int find(int oldType) {
        return CommonUtil.indexOf(oldType, oldTypes);
    }

    public String[] getNames() {
        return names;
    }

    public int rangeStart() {
        return 1;
    }

    public int rangeEnd() {
        return 2;
    }

    public static TestType forCode(int code) {
        for (TestType t : values()) {
            if (t.code == code)
                return t;
        }
        return null;
    }

    /**
     * Whether the data arg of this action applies to only some of its types.
     */
    public static boolean isVariant(int code) {
        return code == Variant.code;
    }

    public static boolean matchesVariant(int code, int type) {
        return type >= Variant.rangeStart() && type <= Variant.rangeEnd();
    }
}
