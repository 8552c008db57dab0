/*
 * Restores scheduled jobs after the device boots: it re-arms alarms through its own AlarmReceiver
 * instance, then schedules or cancels the periodic barcode work depending on the "use_barcodes"
 * preference.
 */
package com.rv150.bestbefore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rv150.bestbefore.service.BarcodeWorker;

/**
 * Listening for "device booted" intent
 */
public final class BootCompletedReceiver extends BroadcastReceiver {

    private final AlarmReceiver alarmReceiver = new AlarmReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions return early, so nothing is rescheduled for them.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        // Set all alarms
        alarmReceiver.setAlarms(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so the work is scheduled when the user never set this preference.
        boolean barcodesEnabled = prefs.getBoolean("use_barcodes", true);
        if (barcodesEnabled) {
            // Set scheduled work
            BarcodeWorker.companion.scheduleWork(context);
        } else {
            // Cancel scheduled work
            BarcodeWorker.companion.cancelWork(context);
        }
    }
}
