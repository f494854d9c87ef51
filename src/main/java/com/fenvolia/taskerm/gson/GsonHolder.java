/*
 * Holds one Gson shared across the app, built by GsonFactory the first time getGson runs; Kotlin's
 * default lazy synchronizes that first build, so every later call returns the same instance.
 */
package com.fenvolia.taskerm.gson;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import com.google.gson.Gson;

public final class GsonHolder {
    private static final Lazy gsonLazy = LazyKt.lazy(GsonFactory.INSTANCE);
    static final KProperty[] properties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(GsonHolder.class, "app_marketNoTrialRelease"), "gson", "getGson()Lcom/google/gson/Gson;"))};

    public static final Gson getGson() {
        KProperty property = properties[0];
        return (Gson) gsonLazy.getValue();
    }
}
