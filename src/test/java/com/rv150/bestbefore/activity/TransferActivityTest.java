/*
 * Tests the transfer screen end to end against a running test server. When TransferActivity
 * starts, the app's singleton WebSocketClient connects and the Receive tab shows a six-digit id.
 * Peer opens a second socket to the same server and plays the other device, trading JSON Message
 * text frames and binary file frames. Send tests type an id in the Send tab, then check the toasts
 * and the bytes the peer collected. Receive tests have the peer offer and stream a file, answer
 * the app's dialogs, then check what the DAOs hold. controller and peer are shared by the helpers
 * and teardown, which closes both sockets before storage is reset.
 */
package com.rv150.bestbefore.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.activity.sending.SendFragment;
import com.rv150.bestbefore.activity.sending.TransferFragment;
import com.rv150.bestbefore.database.GroupDao;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.network.WebSocketClient;
import com.rv150.bestbefore.network.model.Message;
import com.rv150.bestbefore.network.model.SendRequest;
import com.rv150.bestbefore.service.DataExporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferActivityTest {
    /**
     * One Gson encodes the messages and also builds the peer's file contents, so both sides agree
     * on the JSON form.
     */
    private static final Gson GSON = new Gson();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so teardown can destroy the activity and so a test can recreate it; it is null until
     * launch.
     */
    private ActivityController<TransferActivity> controller;
    /**
     * Null in tests that never start a second client, which teardown checks.
     */
    private Peer peer;

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            // The peer's socket is closed first, so it sends nothing to an activity being torn
            // down.
            peer.socket.disconnect();
        }
        if (controller != null) {
            // Wait until the app's socket has told its listeners it is closed, so no late event
            // reaches the next test's activity through the singleton client.
            Field field = WebSocketClient.class.getDeclaredField("webSocket");
            field.setAccessible(true);
            WebSocket socket = (WebSocket) field.get(WebSocketClient.Companion.getInstance());
            // A socket that is missing or already shut counts as closed at once. Otherwise the
            // listener is added before destroy runs, so the disconnect event cannot be missed.
            AtomicBoolean closed = new AtomicBoolean(socket == null || !socket.isOpen());
            if (socket != null) {
                socket.addListener(new WebSocketAdapter() {
                    @Override
                    public void onDisconnected(WebSocket ws, WebSocketFrame s, WebSocketFrame c, boolean byServer) {
                        closed.set(true);
                    }
                });
            }
            // Destroying the activity is what closes the app's socket, which the wait below relies
            // on.
            controller.pause().stop().destroy();
            TestSupport.waitFor(closed::get);
        }
        TestSupport.resetStorage();
    }

    @Test
    public void sendsProductsToAnApprovingReceiver() throws Exception {
        // A stored product gives the send path something to export.
        storeProduct("Milk", "Dairy");
        TestSupport.startServer();
        TransferActivity activity = launch();
        awaitId(activity);
        peer = new Peer();

        send(activity, "000001"); // no device has this id
        TestSupport.waitFor(() -> "No receiver with this ID".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed attempt the send button is enabled again for a retry.
        assertTrue(sendView(activity, R.id.send).isEnabled());

        send(activity, peer.id);
        // The server forwards the request to the peer with the receiver id it was sent to.
        SendRequest request = GSON.fromJson(peer.await("requesting_send"), SendRequest.class);
        assertEquals(peer.id, request.getReceiverId());
        // A "false" answer denies the request, and the app reports the denial.
        peer.send("answer_request", "false");
        TestSupport.waitFor(() -> "The receiver denied the transfer".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sendView(activity, R.id.send).isEnabled());

        send(activity, peer.id);
        request = GSON.fromJson(peer.await("requesting_send"), SendRequest.class);
        // A "true" answer makes the app stream the file and then send "sending_finished".
        peer.send("answer_request", "true");
        peer.await("sending_finished");
        TestSupport.waitFor(() -> "Sending finished".equals(ShadowToast.getTextOfLatestToast()));
        // The "Sending" progress dialog shown during the upload has been dismissed by the end.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sending", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        byte[] file = peer.binary.toByteArray();
        // The size announced in the request equals the bytes the peer collected.
        assertEquals(request.getFileSize(), file.length);
        // Reading the collected bytes back with DataExporter gives the stored data, group Dairy
        // holding Milk.
        Map<String, List<Product>> data = DataExporter.INSTANCE.readData(new ByteArrayInputStream(file), context);
        assertEquals("Milk", data.get("Dairy").get(0).getTitle());
    }

    @Test
    public void sendNeedsAnIdOfSixDigitsAndSomethingToSend() throws Exception {
        TestSupport.startServer();
        TransferActivity activity = launch();
        awaitId(activity);
        EditText receiverId = (EditText) sendView(activity, R.id.receiver_id);
        View sendButton = sendView(activity, R.id.send);

        // The send button is enabled only for exactly six characters: 5 and 7 leave it off, 6
        // turns it on.
        receiverId.setText("12345");
        assertFalse(sendButton.isEnabled());
        receiverId.setText("1234567");
        assertFalse(sendButton.isEnabled());
        receiverId.setText("123456");
        assertTrue(sendButton.isEnabled());

        // With nothing stored, sending stops at a toast and the button stays enabled.
        sendButton.performClick(); // the database is empty
        TestSupport.waitFor(() -> "There is no data to send".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sendButton.isEnabled());
    }

    @Test
    public void receivesIntoAnEmptyDatabaseWithoutAsking() throws Exception {
        TestSupport.startServer();
        TransferActivity activity = launch();
        String id = awaitId(activity);
        // The id label reads "Your ID: " followed by six digits.
        assertTrue(((TextView) receiveView(activity, R.id.your_id)).getText().toString().matches("Your ID: \\d{6}"));

        peer = new Peer();
        offerFile(id, Peer.FILE);
        // With an empty database there is no replace question after accepting: the file is
        // imported straight away.
        clickAcceptDialog(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        peer.await("allow_transferring");
        peer.sendFile(Peer.FILE);

        TestSupport.waitFor(() -> "Data imported from file".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Milk", "Salt"), titles());
        // Only Pantry becomes a group; Salt, under the empty name, gets none.
        assertEquals(1, GroupDao.getInstance(context).getAll().size());

        // A second file on the same open screen is the one imported.
        ShadowToast.reset();
        // controller is already set, so the running screen is reused; stored data now exists, so
        // the replace question appears.
        receiveIntoStoredData(AlertDialog.BUTTON_POSITIVE, Peer.OTHER_FILE);
        // Replacing leaves only the second file's Bread.
        assertEquals(Arrays.asList("Bread"), titles());
    }

    @Test
    public void receivedFileReplacesStoredDataOnYes() throws Exception {
        storeProduct("Old", "Pantry");
        // Old and its Pantry group are replaced by the file's data.
        receiveIntoStoredData(AlertDialog.BUTTON_POSITIVE, Peer.FILE);

        assertEquals(Arrays.asList("Milk", "Salt"), titles());
        List<Group> groups = GroupDao.getInstance(context).getAll();
        assertEquals(1, groups.size());
        // The one group left is the one the first stored product, Milk, points to.
        assertEquals(groups.get(0).getId(), ProductDao.getInstance(context).getAll().get(0).getGroupId());
    }

    @Test
    public void receivedFileIsAddedOnMergeAfterADeniedRequest() throws Exception {
        // The stored group id is kept to check that merging reuses it.
        long pantry = storeProduct("Old", "Pantry");
        TestSupport.startServer();
        TransferActivity activity = launch();
        String id = awaitId(activity);
        peer = new Peer();
        offerFile(id, Peer.FILE);
        // Denying the first offer reports "receiver_deny_transfering" to the peer and leaves the
        // screen ready for another offer.
        clickAcceptDialog(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE);
        peer.await("receiver_deny_transfering");

        // The neutral button on the replace question merges instead of replacing.
        receiveIntoStoredData(AlertDialog.BUTTON_NEUTRAL, Peer.FILE);

        // Merging keeps Old first and appends the file's products in file order.
        assertEquals(Arrays.asList("Old", "Milk", "Salt"), titles());
        assertEquals(1, GroupDao.getInstance(context).getAll().size()); // Pantry found by name
        // Index 1 is Milk, attached to the existing Pantry id instead of a new group.
        assertEquals(pantry, ProductDao.getInstance(context).getAll().get(1).getGroupId());
    }

    @Test
    public void failedAnswerShowsConnectionError() throws Exception {
        TestSupport.startServer();
        String id = awaitId(launch());
        peer = new Peer();
        offerFile(id, Peer.FILE);
        // The client has lost its socket when the answer is sent.
        Field field = WebSocketClient.class.getDeclaredField("webSocket");
        field.setAccessible(true);
        Object socket = field.get(WebSocketClient.Companion.getInstance());
        // Setting the field to null makes the answer fail to send; the old socket is put back
        // afterwards so teardown can still wait for it to close.
        field.set(WebSocketClient.Companion.getInstance(), null);
        try {
            clickAcceptDialog(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
            TestSupport.waitFor(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            field.set(WebSocketClient.Companion.getInstance(), socket);
        }
    }

    @Test
    public void recreatedScreenShowsTheNewConnection() throws Exception {
        TestSupport.startServer();
        awaitId(launch());
        // The recreated activity is a new instance, which must show an id again.
        controller.recreate();
        assertTrue(awaitId(controller.get()).matches("\\d{6}"));
    }

    @Test
    public void retryConnectsOnceTheServerIsUp() throws Exception {
        // With the server stopped, the first connection attempt fails.
        TestSupport.stopServer();
        TransferActivity activity = launch();
        View noConnection = receiveView(activity, R.id.no_connection);
        TestSupport.waitFor(() -> noConnection.getVisibility() == View.VISIBLE);
        assertEquals("Failed to connect to the server", ShadowToast.getTextOfLatestToast());
        // On failure the no-connection view is shown and the connection view is hidden.
        assertEquals(View.GONE, receiveView(activity, R.id.connection).getVisibility());

        TestSupport.startServer();
        // Once the server is back, retry connects and the two views swap back.
        receiveView(activity, R.id.retry).performClick();
        awaitId(activity);
        assertEquals(View.VISIBLE, receiveView(activity, R.id.connection).getVisibility());
        assertEquals(View.GONE, noConnection.getVisibility());
    }

    /** Offers the peer's file to a fresh activity (or the running one) and answers the import dialog. */
    private void receiveIntoStoredData(int button, byte[] file) throws Exception {
        // The first call starts the server, activity and peer. Later calls reuse the running
        // screen and peer.
        if (controller == null) {
            TestSupport.startServer();
            launch();
            peer = new Peer();
        }
        offerFile(awaitId(controller.get()), file);
        // The accept dialog is always confirmed here; button answers only the later replace
        // question.
        clickAcceptDialog(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        peer.await("allow_transferring");
        peer.sendFile(file);
        TestSupport.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the framework AlertDialog whose message begins with "Replace". It appears
            // only when stored data exists, so this helper needs a non-empty database.
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith("Replace");
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.waitFor(() -> "Data imported from file".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void offerFile(String receiverId, byte[] file) {
        // The offer is a "receiver_id" message carrying the file name, byte count and target id.
        peer.send("receiver_id", GSON.toJson(new SendRequest("products.json", file.length, receiverId)));
    }

    private void clickAcceptDialog(int button) throws Exception {
        // The accept dialog is an androidx AlertDialog while the replace question is an
        // android.app one, so each is found through a different shadow.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private TransferActivity launch() {
        controller = Robolectric.buildActivity(TransferActivity.class).setup();
        return controller.get();
    }

    /** Waits for the Receive tab to show this device's id and returns it. */
    private String awaitId(TransferActivity activity) throws Exception {
        TextView yourId = (TextView) receiveView(activity, R.id.your_id);
        // Waits until the label is both on screen and filled, which happens only once the server
        // has issued an id.
        TestSupport.waitFor(() -> yourId.isShown() && yourId.getText().length() > 0);
        // Non-digits are stripped, so "Your ID: 123456" gives "123456".
        return yourId.getText().toString().replaceAll("\\D", "");
    }

    /**
     * Setting the text runs the six-digit check before the click.
     */
    private void send(TransferActivity activity, String receiverId) {
        ((EditText) sendView(activity, R.id.receiver_id)).setText(receiverId);
        sendView(activity, R.id.send).performClick();
    }

    private View sendView(TransferActivity activity, int id) {
        return fragmentView(activity, SendFragment.class).findViewById(id);
    }

    private View receiveView(TransferActivity activity, int id) {
        return fragmentView(activity, TransferFragment.class).findViewById(id);
    }

    /**
     * Each tab is found by its fragment class; an AssertionError is thrown if the fragment does
     * not exist yet.
     */
    private View fragmentView(TransferActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * Returns the group id, not the product id, so merge tests can check which group is reused.
     */
    private long storeProduct(String title, String groupName) throws Exception {
        long groupId = GroupDao.getInstance(context).insert(new Group(groupName));
        ProductDao.getInstance(context).insert(new Product(title, Calendar.getInstance(), Calendar.getInstance(), 1, groupId));
        return groupId;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Product product : ProductDao.getInstance(context).getAll()) {
            titles.add(product.getTitle());
        }
        return titles;
    }

    /** The other device: a second client of the same server. */
    private static final class Peer extends WebSocketAdapter {
        /** A DataExporter file: Milk in group Pantry, Salt without a group. */
        static final byte[] FILE;
        /** Another DataExporter file: Bread in group Bakery. */
        static final byte[] OTHER_FILE = GSON.toJson(Collections.singletonMap("Bakery", Arrays.asList(
                new Product("Bread", Calendar.getInstance(), Calendar.getInstance(), 1, 7)))).getBytes(StandardCharsets.UTF_8);
        /**
         * Filled by the socket's thread and drained by await, so it needs to be a concurrent
         * queue.
         */
        final ConcurrentLinkedQueue<String> texts = new ConcurrentLinkedQueue<>();
        /**
         * Binary frames are appended in arrival order, so the bytes form the whole file.
         */
        final ByteArrayOutputStream binary = new ByteArrayOutputStream(); // its writes are synchronized
        final WebSocket socket;
        final String id;

        static {
            // LinkedHashMap keeps Pantry ahead of the empty name, so Milk comes before Salt in the
            // JSON and in the import.
            Map<String, List<Product>> data = new LinkedHashMap<>();
            data.put("Pantry", Arrays.asList(new Product("Milk", Calendar.getInstance(), Calendar.getInstance(), 2, 7)));
            data.put("", Arrays.asList(new Product("Salt", Calendar.getInstance(), Calendar.getInstance(), 1, 7)));
            FILE = GSON.toJson(data).getBytes(StandardCharsets.UTF_8);
        }

        Peer() throws Exception {
            // The server address comes from the bestbefore.server system property; 5000 is the
            // connect timeout in milliseconds.
            socket = new WebSocketFactory().createSocket(
                    "ws://" + System.getProperty("bestbefore.server") + "/bestbefore/v1/ws", 5000);
            // The listener is added before connecting so the first frame, the id, is not missed.
            socket.addListener(this);
            socket.connect();
            // The server's first "GettingID" message carries this peer's id.
            id = await("GettingID");
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            texts.add(text);
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] data) {
            binary.write(data, 0, data.length);
        }

        void send(String type, String data) {
            socket.sendText(GSON.toJson(new Message(type, data)));
        }

        /** Sends the file in two binary frames, then the end signal. */
        void sendFile(byte[] file) {
            // Splits at length / 2, so the receiver must join frames: a 9-byte file goes as 4 then
            // 5 bytes.
            int half = file.length / 2;
            socket.sendBinary(Arrays.copyOfRange(file, 0, half));
            socket.sendBinary(Arrays.copyOfRange(file, half, file.length));
            // The end signal is a text frame sent after the binary frames.
            send("sending_finished", "ok");
        }

        /** Waits for a text frame of this type, takes it and returns its data. */
        String await(String type) throws Exception {
            // A one-element array lets the lambda hand the matched message out.
            Message[] found = new Message[1];
            TestSupport.waitFor(() -> {
                for (String text : texts) {
                    Message message = GSON.fromJson(text, Message.class);
                    // Only frames of the wanted type are removed; others stay queued for later
                    // calls, and a false from remove skips a frame already taken.
                    if (message.getType().equals(type) && texts.remove(text)) {
                        found[0] = message;
                        return true;
                    }
                }
                return false;
            });
            return found[0].getData();
        }
    }
}
