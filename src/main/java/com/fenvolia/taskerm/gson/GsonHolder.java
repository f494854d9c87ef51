package com.fenvolia.taskerm.gson;

import b.Lazy;
import b.LazyKt;
import b.e.b.t;
import b.e.b.x;
import b.h.g;

import com.google.b.Gson;

public final class GsonHolder {
    private static final Lazy gsonLazy = LazyKt.lazy(GsonFactory.INSTANCE);
    static final g[] properties = new g[]{(g) x.a(new t(x.a(GsonHolder.class, "app_marketNoTrialRelease"), "gson", "getGson()Lcom/google/gson/Gson;"))};

    /**
     * Returns the Gson built lazily by GsonFactory, shared across all callers.
     */
    public static final Gson getGson2() {
        Lazy lazy = gsonLazy;
        g property = properties[0];
        return (Gson) lazy.b();
    }
}
