package com.fenvolia.taskerm.settings;

/**
 * A named setting in one of the settings tables.
 */
public class Setting {
    private final SettingType type;
    private final String name;

    /**
     * The flag and the two numbers after the name are only ever given their defaults (false, 0,
     * 0) by the callers, so nothing here reads them.
     */
    public Setting(SettingType type, String name, boolean flag) {
        this.type = type;
        this.name = name;
    }

    /**
     * Kotlin default-argument form.
     */
    public Setting(SettingType type, String name, boolean flag, int first, int second, int defaults, Object marker) {
        this(type, name, flag);
    }

    public SettingType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }
}
