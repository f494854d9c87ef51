package com.fenvolia.taskerm.settings;

/**
 * The settings table a setting lives in: Settings.System, Settings.Secure or Settings.Global.
 */
public enum SettingType {
    System,
    Secure,
    Global
}
