package net.ixletro.android.taskerm;

public class TaskerConstants {
    public static final String PREFS_NAME = "net.ixletro.android.taskerm_preferences";
    // folder under the storage dir for the app's own files
    public static final String SUBDIR = "TaskerM";

    public static class Common {
        // present only once the licence is validated
        public static final String LICENCE = "lcv";
        // millis of the first start
        public static final String INSTALL_DATE = "instd";
    }
}
