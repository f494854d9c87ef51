package com.fenvolia.taskerm.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The permissions an action code needs whatever its args hold.
 */
public final class ActionLookup {
    private static final Map<Integer, ActionLookup> BY_CODE = new HashMap<Integer, ActionLookup>();

    static {
        BY_CODE.put(101, new ActionLookup("android.permission.VIBRATE"));
        BY_CODE.put(559, new ActionLookup("android.permission.INTERNET"));
        ActionLookup phone = new ActionLookup("android.permission.READ_PHONE_STATE");
        BY_CODE.put(731, phone);
        BY_CODE.put(733, phone);
    }

    private final String[] permissions;

    private ActionLookup(String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * A code with no entry gives the entry of fallbackCode, or one with no permissions. With
     * strict set it gives null instead.
     */
    public static ActionLookup lookupByCode(Context context, int code, int fallbackCode, boolean strict) {
        ActionLookup entry = BY_CODE.get(code);
        if (entry == null && !strict)
            entry = BY_CODE.containsKey(fallbackCode) ? BY_CODE.get(fallbackCode) : new ActionLookup();
        return entry;
    }
}
