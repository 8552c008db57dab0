/*
 * Drives the reminder chain under Robolectric. A boot broadcast to BootCompletedReceiver sets five
 * daily RTC_WAKEUP alarms at times read from the default shared preferences and schedules or
 * cancels the barcode work depending on use_barcodes. Firing an alarm through AlarmReceiver starts
 * an ExpireCheckWorker, which posts a notification for products a given number of days from
 * expiry. The AlarmManager and NotificationManager shadows record what was scheduled and posted.
 * The fired counter lets each fire wait for its own worker run before notifications are checked.
 */
package com.rv150.bestbefore.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.activity.MainActivity;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.service.ExpireCheckWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Times in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
     */
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        TestSupport.setupWorkManager();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetWorkManager();
        TestSupport.resetStorage();
    }

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered when the main looper runs its queued work, so without
        // idle nothing would have happened by the time the asserts run.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns null when no unique work of that name exists, otherwise the state of the first
     * entry.
     */
    private WorkInfo.State barcodeWork() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SEND_BARCODES_WORK").get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /**
     * Finds the scheduled alarm whose PendingIntent carries best_before_id equal to id, with ids
     * running from 1 to 5; a missing alarm fails the test.
     */
    private ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("best_before_id", -1) == id) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + id);
    }

    @Test
    public void bootSetsFiveAlarmsAtStoredTimesAndSchedulesBarcodeWork() throws Exception {
        // Four alarm times come from preferences; the fifth is not set, and the test expects it at
        // 17:00.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("first_hour", 0).putInt("first_minute", 0)
                .putInt("second_hour", 8).putInt("second_minute", 30)
                .putInt("third_hour", 12).putInt("third_minute", 15)
                .putInt("fourth_hour", 23).putInt("fourth_minute", 59).commit();
        boot();

        assertEquals(5, alarms.getScheduledAlarms().size());
        int[][] times = {{0, 0}, {8, 30}, {12, 15}, {23, 59}, {17, 0}};
        // Each trigger must fall between a minute before now and a day plus an hour after it; for
        // example, the 00:00 alarm set at 15:00 falls tomorrow, nine hours ahead.
        long now = System.currentTimeMillis();
        for (int id = 1; id <= 5; id++) {
            ScheduledAlarm alarm = alarm(id);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // The next time of day at the stored hour and minute.
            assertTrue(alarm.triggerAtTime > now - 60_000 && alarm.triggerAtTime <= now + DAY + HOUR);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(times[id - 1][0], at.get(Calendar.HOUR_OF_DAY));
            assertEquals(times[id - 1][1], at.get(Calendar.MINUTE));
            assertEquals(0, at.get(Calendar.SECOND));
            assertEquals(AlarmReceiver.class.getName(),
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // Boot also schedules the barcode work, which is polled for until the unique work is
        // ENQUEUED.
        TestSupport.waitFor(() -> call(this::barcodeWork) == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void bootWithBarcodesOffCancelsTheWork() throws Exception {
        boot();
        TestSupport.waitFor(() -> call(this::barcodeWork) == WorkInfo.State.ENQUEUED);
        // The first boot, with use_barcodes not set, scheduled the work, so setting it to false
        // and booting again must move that same unique work to CANCELLED.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_barcodes", false).commit();
        boot();
        TestSupport.waitFor(() -> call(this::barcodeWork) == WorkInfo.State.CANCELLED);
    }

    @Test
    public void anotherBroadcastDoesNothing() throws Exception {
        // The receiver is called directly with an unrelated action: afterwards no alarm is set and
        // no barcode work exists.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(null, barcodeWork());
    }

    /**
     * Inserts a product with group -1 dated now plus inMillis; the title may be null.
     */
    private long product(String title, long inMillis) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(System.currentTimeMillis() + inMillis);
        return ProductDao.getInstance(app).insert(new Product(title, date, Calendar.getInstance(), 1, -1));
    }

    /**
     * Number of fire calls so far in this test, which equals how many ExpireCheckWorker runs
     * should exist under the worker's tag.
     */
    private int fired;

    /** Fires alarm id as the system does and waits until the check it starts has finished. */
    private void fire(int id) throws Exception {
        // These tests never boot, so the alarms are set here before alarm(id) looks one up.
        new AlarmReceiver().setAlarms(app);
        alarms.fireAlarm(alarm(id));
        // Waits until the tagged runs number exactly the fire count and all of them have
        // succeeded; the second fire waits for two such runs, so the first run alone cannot
        // satisfy it.
        int checks = ++fired;
        TestSupport.waitFor(() -> {
            List<WorkInfo> infos = call(() -> WorkManager.getInstance(app)
                    .getWorkInfosByTag(ExpireCheckWorker.class.getName()).get());
            return infos.size() == checks && infos.stream().allMatch(info -> info.getState() == WorkInfo.State.SUCCEEDED);
        });
    }

    @Test
    public void firedAlarmNotifiesProductsItsDaysAway() throws Exception {
        // Dates sit half a day past whole days so the day count is unambiguous: Milk and Kefir are
        // 1 day away, Cheese 3 and Bread 0.
        product("Milk", DAY + 12 * HOUR);
        product("Kefir", DAY + 12 * HOUR);
        product("Cheese", 3 * DAY + 12 * HOUR);
        product("Bread", 12 * HOUR);
        fire(1);
        fire(2);

        // Each fired alarm posts under its own id; alarm 2 covers the two products 1 day away,
        // titled by the first name plus a count of the rest.
        assertEquals(2, notifications.size());
        Notification notification = notifications.getNotification(2);
        assertEquals("Milk and 1 more", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Expires in 1 day", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // The earlier reminder still opens the app after the later one was posted.
        notifications.getNotification(1).contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zeroDaysUntitledAndPastProducts() throws Exception {
        // A null title is shown as Untitled product and half a day ahead counts as today; the
        // product already past its date is left out, so the title has no "and 1 more".
        product(null, 12 * HOUR);
        product("Gone", -12 * HOUR);
        fire(1);

        Notification notification = notifications.getNotification(1);
        assertEquals("Untitled product", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Expires today", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void noProductTheConfiguredDaysAwayNoNotification() throws Exception {
        // With days_in_fifth set to 7, alarm 5 looks for products 7 days away; the only product is
        // 4 days away, so nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("days_in_fifth", 7).commit();
        product("Milk", 4 * DAY + 12 * HOUR);
        fire(5);
        assertEquals(0, notifications.size());
    }

    private interface Call<T> { T get() throws Exception; }

    /**
     * Lets lambdas call methods that throw checked exceptions, rethrowing them as AssertionError
     * so that waitFor and the test fail.
     */
    private static <T> T call(Call<T> call) {
        try {
            return call.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
