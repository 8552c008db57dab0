/*
 * Launches the app under Robolectric. start brings up StandInServer and builds MainActivity
 * through its full lifecycle. It then prints the title, the bestbefore.server address and the
 * visible texts. tearDown stops the server and drops the storage singletons, so nothing carries
 * into a later run.
 */
package com.rv150.bestbefore;

import android.os.Looper;

import com.rv150.bestbefore.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the server stand-in runs, the launcher activity is created and
 * what its screen shows is printed. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
        TestSupport.resetStorage();
    }

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during creation, such as the list and spinner filling, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " (server stand-in on "
                + System.getProperty("bestbefore.server") + ")");
        System.out.print(TestSupport.screenText(activity.getWindow().getDecorView()));
    }
}
