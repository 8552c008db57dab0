/*
 * setAlarms schedules five daily repeating broadcasts to this receiver. Each one uses a request
 * code and extra id from 1 to 5, and its hour and minute come from default preferences. When one
 * fires, onReceive passes the carried id to ExpireCheckWorker.enqueueCheck. Calling setAlarms
 * again replaces the five alarms rather than adding more, because the same request codes and
 * intents are reused.
 */
package com.rv150.bestbefore.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rv150.bestbefore.service.ExpireCheckWorker;

import java.util.Calendar;

/**
 * Sets the five daily expiry reminders and, when one fires, enqueues the check for its id.
 */
public final class AlarmReceiver extends BroadcastReceiver {
    /**
     * Entry id-1 is the preference key prefix for reminder id; for example, id 2 reads second_hour
     * and second_minute.
     */
    private static final String[] PREFIXES = {"first", "second", "third", "fourth", "fifth"};

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the best_before_id extra passes -1.
        ExpireCheckWorker.enqueueCheck(intent.getIntExtra("best_before_id", -1), context);
    }

    public void setAlarms(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int id = 1; id <= PREFIXES.length; id++) {
            Calendar time = Calendar.getInstance();
            // A missing hour or minute falls back to 17:00.
            time.set(Calendar.HOUR_OF_DAY, prefs.getInt(PREFIXES[id - 1] + "_hour", 17));
            time.set(Calendar.MINUTE, prefs.getInt(PREFIXES[id - 1] + "_minute", 0));
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // A time already past today starts tomorrow.
            if (time.getTimeInMillis() <= System.currentTimeMillis()) {
                // For example, at 18:30 with the 17:00 default, the first trigger moves to 17:00
                // tomorrow.
                time.add(Calendar.DAY_OF_MONTH, 1);
            }
            Intent intent = new Intent(context, AlarmReceiver.class).putExtra("best_before_id", id);
            // The request code equals the id, so each reminder has its own PendingIntent.
            // FLAG_UPDATE_CURRENT makes a repeat call reuse it with fresh extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP fires at wall-clock time even when the device sleeps, then repeats every
            // INTERVAL_DAY.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }
}
