/*
 * Checks that unsent barcodes in local storage reach the local server through BarcodeClient and
 * are then marked sent, and that a failed post leaves them unsent. It also checks that
 * BarcodeWorker performs the same send and is kept as a single unique work named
 * SEND_BARCODES_WORK. setUp starts the server before each test; tearDown resets WorkManager and
 * storage. onServer asks the server through the same client whether a code is stored, so every
 * check goes through the real request path.
 */
package com.rv150.bestbefore.network;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.database.BarcodeDao;
import com.rv150.bestbefore.service.BarcodeWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BarcodeSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BarcodeDao dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        dao = BarcodeDao.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetWorkManager();
        TestSupport.resetStorage();
    }

    /**
     * True only when fetchBarcode emits a non-null barcode; any RuntimeException, which
     * blockingFirst uses to rethrow an error such as a not-found reply, counts as absent.
     */
    private static boolean onServer(String code) {
        try {
            return BarcodeClient.getInstance().fetchBarcode(code).blockingFirst() != null;
        } catch (RuntimeException notFound) {
            return false;
        }
    }

    @Test
    public void sendsUnsentBarcodesAndMarksThemSent() throws Exception {
        dao.insert(new Barcode("sync-1", "Milk", -1, 1L, 0));
        // Tea is inserted with 1 as the last argument; it is expected never to be posted while
        // getUnsent still ends empty, so that value marks a barcode that is already sent.
        dao.insert(new Barcode("sync-kept", "Tea", -1, 1L, 1));
        BarcodeClient.getInstance().sendUnsentBarcodes(context);
        assertEquals("Milk", BarcodeClient.getInstance().fetchBarcode("sync-1").blockingFirst().getName());
        assertTrue(dao.getUnsent().isEmpty());
        assertFalse(onServer("sync-kept"));
    }

    @Test
    public void failedPostLeavesBarcodesUnsent() throws Exception {
        dao.insert(new Barcode("sync-down", "Milk", -1, 1L, 0));
        // Stopping the server makes the post fail; the finally block restarts it even if
        // sendUnsentBarcodes throws, so onServer below and later tests can reach it.
        TestSupport.stopServer();
        try {
            BarcodeClient.getInstance().sendUnsentBarcodes(context);
        } finally {
            TestSupport.startServer();
        }
        assertEquals(1, dao.getUnsent().size());
        assertFalse(onServer("sync-down"));
    }

    @Test
    public void workerSendsAndScheduleKeepsOneUniqueWork() throws Exception {
        TestSupport.setupWorkManager();
        WorkManager wm = WorkManager.getInstance(context);
        dao.insert(new Barcode("sync-work", "Bread", -1, 1L, 0));
        // Runs the worker once on its own, outside the unique schedule, and polls until that run
        // has succeeded.
        OneTimeWorkRequest run = OneTimeWorkRequest.from(BarcodeWorker.class);
        wm.enqueue(run);
        TestSupport.waitFor(() -> get(wm.getWorkInfoById(run.getId())).getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(onServer("sync-work"));
        assertTrue(dao.getUnsent().isEmpty());

        // Scheduling twice must keep the first enqueued work: the second call neither adds nor
        // replaces it, so the id stays the same.
        BarcodeWorker.companion.scheduleWork(context);
        WorkInfo first = wm.getWorkInfosForUniqueWork("SEND_BARCODES_WORK").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, first.getState());
        BarcodeWorker.companion.scheduleWork(context);
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("SEND_BARCODES_WORK").get();
        assertEquals(1, infos.size());
        assertEquals(first.getId(), infos.get(0).getId());
        // Cancellation is applied asynchronously, so the CANCELLED state is polled for rather than
        // read once.
        BarcodeWorker.companion.cancelWork(context);
        TestSupport.waitFor(() -> get(wm.getWorkInfosForUniqueWork("SEND_BARCODES_WORK")).get(0).getState()
                == WorkInfo.State.CANCELLED);
    }

    /**
     * Unwraps a Future inside waitFor lambdas, turning checked exceptions into AssertionError.
     */
    private static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
