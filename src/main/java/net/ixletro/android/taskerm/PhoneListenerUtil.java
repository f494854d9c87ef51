package net.ixletro.android.taskerm;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Which screens watch the phone's cells, so that no watcher is left behind when they go.
 */
public class PhoneListenerUtil {
    private static final Set<String> callers = new HashSet<>();

    /** signal and service note what the caller hears besides cells; they are logged only. */
    public static synchronized void startListening(Context context, String caller, boolean signal, boolean service) {
        callers.add(caller);
        Logger.info("PhoneListenerUtil", "start " + caller + " signal " + signal + " service " + service);
    }

    public static synchronized void stopListening(Context context, String caller) {
        callers.remove(caller);
        Logger.info("PhoneListenerUtil", "stop " + caller + ", still listening: " + callers);
    }
}
