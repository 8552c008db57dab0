/*
 * Checks stored products for ones that expire a set number of days from now and shows one
 * notification about them. enqueueCheck hands a slot id from 1 to 5 to Companion.enqueue, which
 * queues a one-time WorkManager request carrying that id as input data. doWork calls
 * notifyExpiring, which reads the id, looks up that slot's day count in the default shared
 * preferences and passes all products from ProductDao to notifyProducts. Any exception is sent to
 * Crashlytics and the work is retried.
 */
package com.rv150.bestbefore.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.NotificationHelper;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.database.ProductDao;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class ExpireCheckWorker extends Worker {
    private static final String TAG = ExpireCheckWorker.class.getSimpleName();
    /**
     * Single holder for enqueue; its private constructor keeps this the only instance.
     */
    public static final Companion Companion = new Companion();

    public ExpireCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static final void enqueueCheck(int beforeId, Context context) {
        Companion.enqueue(beforeId, context);
    }

    private final void notifyExpiring() {
        List<Product> list = ProductDao.getInstance(getApplicationContext()).getAll();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing key yields -1, which reaches the log-only branch, so the run ends in success
        // with no notification.
        int beforeId = getInputData().getInt("best_before_id", -1);
        if (beforeId == 1) {
            notifyProducts(list, preferences.getInt("days_in_first", 0), 1);
        } else if (beforeId == 2) {
            notifyProducts(list, preferences.getInt("days_in_second", 1), 2);
        } else if (beforeId == 3) {
            notifyProducts(list, preferences.getInt("days_in_third", 2), 3);
        } else if (beforeId == 4) {
            notifyProducts(list, preferences.getInt("days_in_fourth", 3), 4);
        } else if (beforeId != 5) {
            Log.d(TAG, "ID is wrong!");
        } else {
            notifyProducts(list, preferences.getInt("days_in_fifth", 4), 5);
        }
    }

    private final void notifyProducts(List<? extends Product> products, int days, int beforeId) {
        String title = null;
        int counter = 0;
        for (Product product : products) {
            Calendar calendar = product.getDate();
            Calendar currentDate = new GregorianCalendar();
            long diff = calendar.getTimeInMillis() - currentDate.getTimeInMillis();
            // Integer division truncates toward zero: a product 1 day 20 hours away gives 1 and
            // matches days = 1.
            boolean sameDaysLeft = ((int) (diff / DateUtils.DAY_IN_MILLIS)) == days;
            // Without diff > 0, a product that expired under a day ago would also truncate to 0
            // and match days = 0.
            if (sameDaysLeft && diff > 0) {
                // Only the first match supplies the title; later matches just raise the count.
                if (title == null) {
                    title = product.getTitle();
                    if (title == null || title.length() == 0) {
                        title = getApplicationContext().getString(R.string.empty_product_title);
                    }
                }
                counter++;
            }
        }
        // The first matching product is named, the others are only counted
        if (counter >= 2) {
            // Three matches give counter 2, so the plural text for two hidden products follows the
            // first title.
            counter--;
            title = title + " " + getApplicationContext().getResources().getQuantityString(
                    R.plurals.hidden_products, counter, counter);
        }
        // A null title means nothing matched, so no notification is shown.
        if (title != null) {
            new NotificationHelper().showNotification(getApplicationContext(), beforeId, days, title);
        }
    }

    @Override
    public Result doWork() {
        try {
            Log.d(TAG, "ExpireCheckWorker has started!");
            notifyExpiring();
            return Result.success();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Retry makes WorkManager run this worker again later, so a notification may be shown
            // again.
            return Result.retry();
        }

    }

    public static final class Companion {
        private Companion() { }

        public final void enqueue(int beforeId, Context context) {
            // The slot id travels under the same key that notifyExpiring reads.
            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(ExpireCheckWorker.class)
                            .setInputData(new Data.Builder()
                                    .put("best_before_id", beforeId)
                                    .build())
                            .build();
            WorkManager.getInstance(context)
                    .enqueue(request);
            Log.d(TAG, "ExpireCheckWorker has been enqueued");
        }
    }
}
