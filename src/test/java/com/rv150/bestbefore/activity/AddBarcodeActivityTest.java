/*
 * Drives AddBarcodeActivity under Robolectric. launch starts it with or without a code extra. save
 * fills the fields, presses save and waits for the activity to finish, and result checks the
 * result code. The tests cover a typed code that is saved, returned and sent to the server, empty
 * fields refused and a duplicate code refused. They also cover the dont_send switch and a code
 * passed in by intent. setUp and tearDown route the app's Rx io work through a counting pool.
 */
package com.rv150.bestbefore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.database.BarcodeDao;
import com.rv150.bestbefore.network.BarcodeClient;

import io.reactivex.Scheduler;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddBarcodeActivityTest {
    /**
     * Static, so one cached pool serves every test and its idle threads are reused.
     */
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool();
    /**
     * Set when the test instance is made, after the previous tearDown reset storage, so each test
     * uses its own database.
     */
    private final BarcodeDao dao = BarcodeDao.getInstance(RuntimeEnvironment.getApplication());
    private AddBarcodeActivity activity;
    /** The app's Rx io tasks that have not finished yet. */
    private final AtomicInteger ioTasks = new AtomicInteger();

    /**
     * Runs the app's Rx io work on a pool that counts its tasks: the send that follows a save may
     * still run when a test ends, and would then make new storage singletons on that test's
     * database, which the next test would use.
     */
    @Before
    public void setUp() {
        // The count rises before the task is queued, so tearDown can't see zero while a task is
        // still waiting.
        Scheduler io = Schedulers.from(task -> {
            ioTasks.incrementAndGet();
            IO_POOL.execute(() -> {
                try {
                    task.run();
                } finally {
                    // In finally, so a task that throws still lowers the count.
                    ioTasks.decrementAndGet();
                }
            });
        });
        // Every Schedulers.io() call in the app now returns the counting scheduler.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
    }

    @After
    public void tearDown() throws Exception {
        // Order matters: io work must finish before resetStorage, and the handler is then cleared
        // for other tests.
        TestSupport.waitFor(() -> ioTasks.get() == 0);
        RxJavaPlugins.setIoSchedulerHandler(null);
        TestSupport.resetStorage();
    }

    private void launch(String codeExtra) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddBarcodeActivity.class);
        if (codeExtra != null) {
            // Without the extra, the barcode entry field stays visible for typing.
            intent.putExtra("code", codeExtra);
        }
        activity = Robolectric.buildActivity(AddBarcodeActivity.class, intent).setup().get();
        // Runs work posted during creation before the test reads views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** Types the code (when given) and the name, presses save and waits for the screen to close. */
    private void save(String code, String name) throws Exception {
        if (code != null) {
            field(R.id.enter_barcode).setText(code);
        }
        field(R.id.enter_name).setText(name);
        activity.findViewById(R.id.saveButton).performClick();
        // The save may finish the activity only after background work, so the looper runs until
        // isFinishing holds.
        TestSupport.waitFor(activity::isFinishing);
    }

    private Intent result(int code) {
        assertEquals(code, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void typedBarcodeSavedReturnedAndSent() throws Exception {
        // The server must be up, since the test checks that the saved barcode is sent.
        TestSupport.startServer();
        launch(null);
        save("add-typed-1", "milk");
        Intent data = result(Activity.RESULT_OK);
        // Typed milk is expected back as Milk, with the first letter capitalised.
        assertEquals("Milk", data.getStringExtra("name"));
        assertEquals("add-typed-1", data.getStringExtra("code"));
        // An empty unsent list means the background send finished.
        TestSupport.waitFor(() -> dao.getUnsent().isEmpty());
        // Reads the barcode back from the server through BarcodeClient to check what was sent.
        assertEquals("Milk", BarcodeClient.getInstance().fetchBarcode("add-typed-1").blockingFirst().getName());
    }

    @Test
    public void emptyNameOrCodeRefused() throws Exception {
        launch(null);
        activity.findViewById(R.id.saveButton).performClick();
        // With both fields empty, only the name error shows; the barcode error appears once a name
        // is given.
        assertEquals(activity.getString(R.string.enter_name), field(R.id.enter_name).getError().toString());
        field(R.id.enter_name).setText("Milk");
        activity.findViewById(R.id.saveButton).performClick();
        assertEquals(activity.getString(R.string.enter_barcode), field(R.id.enter_barcode).getError().toString());
        // Neither refusal may store a row.
        assertEquals(0, dao.observeAll().blockingFirst().size());
    }

    @Test
    public void duplicateCodeRefused() throws Exception {
        // The code is pre-stored with name Tea. The save must then cancel, show barcode_fail, and
        // leave Tea in place.
        dao.insert(new Barcode("add-dup", "Tea", -1, 1L, 1));
        launch(null);
        save("add-dup", "Milk");
        result(Activity.RESULT_CANCELED);
        assertEquals(activity.getString(R.string.barcode_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("Tea", dao.observeByCode("add-dup").blockingFirst().getName());
    }

    @Test
    public void dontSendSwitchesHintAndIsStored() throws Exception {
        launch(null);
        TextView hint = activity.findViewById(R.id.hint);
        // Each click toggles dont_send and the hint follows; the third click turns it on again, so
        // the saved row's dontSend is 1.
        activity.findViewById(R.id.dont_send).performClick();
        assertEquals(activity.getString(R.string.barcode_not_send), hint.getText().toString());
        activity.findViewById(R.id.dont_send).performClick();
        assertEquals(activity.getString(R.string.barcode_send), hint.getText().toString());
        activity.findViewById(R.id.dont_send).performClick();
        save("add-local", "Milk");
        assertEquals(1, dao.observeByCode("add-local").blockingFirst().getDontSend());
    }

    @Test
    public void codeFromExtraHidesFieldAndIsSavedOrDismissed() throws Exception {
        launch("add-extra");
        // With a code extra, the entry field is GONE and the code is shown as text.
        assertEquals(View.GONE, field(R.id.enter_barcode).getVisibility());
        assertEquals("add-extra", ((TextView) activity.findViewById(R.id.showBarcodeText)).getText().toString());
        save(null, "milk");
        assertEquals("add-extra", result(Activity.RESULT_OK).getStringExtra("code"));
        assertNotNull(dao.observeByCode("add-extra").blockingFirst());

        launch("add-dismissed");
        // Pressing the snackbar action must end the activity with result code 2.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
