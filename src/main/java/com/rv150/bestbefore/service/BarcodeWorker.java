/*
 * Uploads unsent barcodes in the background through WorkManager. The static companion is the entry
 * point: scheduleWork enqueues one unique periodic request under WORK_TAG, and cancelWork removes
 * it by the same name. WorkManager later constructs the worker itself and calls doWork on a
 * background thread.
 */
package com.rv150.bestbefore.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.network.BarcodeClient;

import java.util.concurrent.TimeUnit;

public final class BarcodeWorker extends Worker {

    public BarcodeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result;
        try {
            Log.d(BarcodeWorker.class.getSimpleName(), "Barcode work has started!");
            BarcodeClient.getInstance()
                    .sendUnsentBarcodes(getApplicationContext());
            result = ListenableWorker.Result.success();
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            result = ListenableWorker.Result.retry();
        }
        return result;
    }

    /**
     * Unique work name shared by scheduleWork and cancelWork; changing it would leave work
     * enqueued under the old name running and uncancellable here.
     */
    private static final String WORK_TAG = "SEND_BARCODES_WORK";

    public static final class Companion {
        private Companion() {
        }

        public final void scheduleWork(@NonNull Context context) {
            // NOT_ROAMING lets the work run only on a connected network that is not roaming.
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                    .build();

            final PeriodicWorkRequest.Builder periodicBuilder =
                    new PeriodicWorkRequest.Builder(BarcodeWorker.class, 3, TimeUnit.DAYS)
                            .setConstraints(constraints);
            final WorkManager workManager = WorkManager.getInstance(context);
            // KEEP leaves an already enqueued request untouched, so scheduling again on every boot
            // does not restart the three-day cycle.
            workManager.enqueueUniquePeriodicWork(WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, periodicBuilder.build());
        }

        public final void cancelWork(@NonNull Context context) {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.cancelUniqueWork(WORK_TAG);
        }
    }

    /**
     * The private constructor makes this field the only Companion instance.
     */
    @NonNull
    public static final BarcodeWorker.Companion companion = new BarcodeWorker.Companion();

}
