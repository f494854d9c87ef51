/*
 * Static RxJava shortcuts: wrapping actions, callables and Kotlin functions as Completables or
 * Singles, starting work on the io scheduler with errors only logged, and running code on the
 * Android main thread directly or through a Handler.
 */
package com.fenvolia.taskerm.rx;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

import net.ixletro.android.taskerm.Logger;

/**
 * The app's RxJava helpers: the main-thread scheduler and running work off or on the main thread.
 */
public final class RxUtil {
    private static final String TAG = "RxUtil";

    /**
     * Each task is posted through a new Handler on the main looper, so work scheduled here runs on
     * the main thread.
     */
    public static final Scheduler mainScheduler = Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));

    public static Completable fromAction(Action action) {
        return Completable.fromAction(action);
    }

    public static <T> Single<T> fromCallable(Callable<T> callable) {
        return Single.fromCallable(callable);
    }

    public static Completable fromFunction(Function0<?> function) {
        // The function's result is dropped; subscribers see only completion or its error.
        return Completable.fromCallable(function::invoke);
    }

    public static void runInBackground(Action action) {
        // The subscription is not kept, so started work cannot be cancelled.
        Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, throwable -> Logger.error(TAG, "runInBackground", throwable));
    }

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnUiThread(Function0<?> function) {
        runOnMain(function::invoke);
    }
}
