/*
 * Runs tasks on one shared pool of two background threads, with an optional delay in milliseconds,
 * and posts tasks to the Android main thread through a Handler created on first use.
 */
package ru.lorvator.coreapp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    /**
     * The holder class loads on the first postOnUiThread call, so the Handler is created then. It
     * is tied to the main looper whichever thread triggers that first call.
     */
    private static class LazyHolder {
        private static Handler handler = new Handler(Looper.getMainLooper());
    }

    /**
     * At most two background tasks run at the same time; further tasks wait in the pool's queue.
     */
    private static final ScheduledExecutorService mBackgroundExecutor = Executors.newScheduledThreadPool(2);

    public static void executeInBG(Runnable runnable) {
        mBackgroundExecutor.execute(runnable);
    }

    /**
     * The returned future lets the caller cancel the delayed task before it runs.
     */
    public static ScheduledFuture executeInBG(Runnable runnable, long delay) {
        return mBackgroundExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    public static void postOnUiThread(Runnable runnable) {
        LazyHolder.handler.post(runnable);
    }

    public static void postOnUiThread(Runnable runnable, long delay) {
        LazyHolder.handler.postDelayed(runnable, delay);
    }

    public static boolean runningOnUiThread() {
        // A thread without a Looper gets null from myLooper, so this returns false on any thread
        // but the main one.
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
