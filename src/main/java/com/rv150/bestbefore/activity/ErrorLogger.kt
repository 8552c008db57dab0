/*
 * Rx error consumer that logs every throwable under the AddBarcodeActivity tag and reports
 * everything except StorageException to Crashlytics.
 */
package com.rv150.bestbefore.activity

import android.util.Log

import io.reactivex.functions.Consumer

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rv150.bestbefore.exception.StorageException

internal class ErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Storage exceptions are not reported to Crashlytics
        if (t !is StorageException) {
            FirebaseCrashlytics.getInstance().recordException(t)
        }
        Log.e(AddBarcodeActivity::class.java.simpleName, "Error", t)
    }

    companion object {
        /**
         * One stateless shared instance, used as the subscriber's error consumer.
         */
        internal val instance = ErrorLogger()
    }
}
