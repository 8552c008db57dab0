/*
 * Static helpers shared by tests, with one piece of state: the running StandInServer. startServer
 * and stopServer bracket tests that talk to it. waitFor runs the main looper while background
 * threads finish, and screenText walks a view tree. The WorkManager and storage helpers use
 * reflection to clear static singletons that would otherwise hand the next test the previous
 * test's instance and database.
 */
package com.rv150.bestbefore;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import com.rv150.bestbefore.database.BarcodeDao;
import com.rv150.bestbefore.database.GroupDao;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.service.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the server stand-in, waiting on the main looper, fresh singletons. */
public final class TestSupport {
    private static StandInServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in on the port of the bestbefore.server property, if it isn't running, and
     * gives the device the ANDROID_ID that a real one has (Robolectric sets none).
     */
    public static StandInServer startServer() throws Exception {
        // Written on every call, even when a live server is reused.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        // A live server is reused, so tests can share one.
        if (server == null || !server.isAlive()) {
            String address = System.getProperty("bestbefore.server");
            // The port is the text after the first colon; for example, a value ending in :8080
            // gives 8080. The property must be set and end in a number, or this throws.
            server = new StandInServer(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
            server.start();
        }
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            // Nulled so the next startServer creates a new server.
            server = null;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked after the condition, so a condition that holds at the deadline
        // still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first runs main-thread callbacks posted by background work before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // The short sleep gives background threads time between looper passes.
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews under a view, one a line. */
    public static String screenText(View view) {
        // A hidden view's children aren't visited, so its whole subtree is left out.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // Empty texts are skipped, so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first, children in index order, so lines follow the order of the view
                // tree.
                text.append(screenText(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Does the host's part: creates the provider that initialises WorkManager. */
    public static void setupWorkManager() {
        // Registers the initializer provider under this authority; creating it sets up the default
        // WorkManager.
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "com.rv150.bestbefore.workmanager-init");
    }

    /** Drops WorkManager's static instances, which outlive a test. */
    public static void resetWorkManager() throws Exception {
        WorkManagerImpl.setDelegate(null);
        Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instance.setAccessible(true);
        // With the delegate and sDefaultInstance cleared, the next setupWorkManager initialises
        // WorkManager again.
        instance.set(null, null);
    }

    /** Drops the singletons that hold the previous test's database. */
    public static void resetStorage() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // The open helper is closed before its field is dropped, so its connection isn't left
        // open.
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        // Each class must declare a static field named instance, or getDeclaredField throws;
        // DatabaseHelper.getInstance then builds a new helper on the next call.
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, ProductDao.class, GroupDao.class, BarcodeDao.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
