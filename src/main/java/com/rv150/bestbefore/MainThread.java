/*
 * Posts a Runnable to a Handler bound to the main looper, so the code runs later on the UI thread.
 */
package com.rv150.bestbefore;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread.
 */
public final class MainThread {
    private MainThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
