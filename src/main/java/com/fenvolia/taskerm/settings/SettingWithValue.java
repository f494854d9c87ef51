/*
 * Adds a mutable value to a Setting so SettingsHelper.write knows what to store; setValue can
 * replace it after construction.
 */
package com.fenvolia.taskerm.settings;

/**
 * A setting together with the value to write to it.
 */
public class SettingWithValue extends Setting {
    private String value;

    /**
     * Kotlin default-argument form.
     */
    public SettingWithValue(SettingType type, String name, String value, boolean flag, int first, int second, int defaults, Object marker) {
        super(type, name, flag);
        this.value = value;
    }

    public SettingWithValue(Setting setting, String value) {
        // The copy passes false for the flag, which Setting never reads.
        super(setting.getType(), setting.getName(), false);
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
