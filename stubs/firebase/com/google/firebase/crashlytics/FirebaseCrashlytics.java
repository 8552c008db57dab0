/*
 * Only logs at warning level, whereas real Crashlytics reports the exception as a non-fatal event.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash reporting service, which is not served here: it only logs what the app
 * records.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
