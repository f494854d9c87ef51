/*
 * Zero-argument function that builds a default Gson; GsonHolder passes INSTANCE to a Kotlin lazy
 * initializer that calls invoke once, while each direct createGson call returns a new instance.
 */
package com.fenvolia.taskerm.gson;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.google.gson.Gson;

final class GsonFactory extends Lambda implements Function0 {
    public static final GsonFactory INSTANCE = new GsonFactory();

    GsonFactory() {
        super(0);
    }

    public final Gson createGson() {
        return new Gson();
    }

    @Override
    public Object invoke() {
        return createGson();
    }
}
