/*
 * Exercises the barcode list screen under Robolectric. Each test seeds barcodes through the DAO
 * singleton, launches the activity and waits for its adapter. It then drives row menus, dialogs,
 * the search view and the add button. Checks cover the laid-out row text, stored rows, the
 * activity result or the remote barcode client. The helpers all read the activity field, so launch
 * must run before any of them.
 */
package com.rv150.bestbefore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.R;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.adapter.BarcodeAdapter;
import com.rv150.bestbefore.database.BarcodeDao;
import com.rv150.bestbefore.network.BarcodeClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodesActivityTest {
    /**
     * The same singleton the activity reads, so rows inserted here are the ones the screen loads.
     */
    private final BarcodeDao dao = BarcodeDao.getInstance(RuntimeEnvironment.getApplication());
    private BarcodesActivity activity;

    @After
    public void tearDown() throws Exception {
        // The DAO instance outlives each test, so stored rows must be cleared or they would show
        // up in the next test's list.
        TestSupport.resetStorage();
    }

    /**
     * Arguments alternate name then code: ("Milk", "111") stores a Barcode whose code is 111 and
     * name is Milk, since the constructor takes the code first. An odd count fails at i + 1. With
     * no arguments nothing is stored and the screen starts empty.
     */
    private void launch(String... nameCodePairs) throws Exception {
        for (int i = 0; i < nameCodePairs.length; i += 2) {
            dao.insert(new Barcode(nameCodePairs[i + 1], nameCodePairs[i], -1, 1L, 1));
        }
        activity = Robolectric.buildActivity(BarcodesActivity.class).setup().get();
        // The list gets its adapter only after the activity has loaded its data, so rows cannot be
        // read before this returns.
        TestSupport.waitFor(() -> list().getAdapter() != null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    /** Lays the list out and returns its rows' texts. */
    private String rows() {
        // A RecyclerView creates child views only once measured and laid out. An exact 2000 by
        // 2000 box is large enough that every row of these tests is bound and appears in the text.
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list().measure(spec, spec);
        list().layout(0, 0, 2000, 2000);
        return TestSupport.screenText(list());
    }

    /** Taps the row, then the menu entry with this label. */
    private void choose(int row, String label) {
        rows();
        // Child index matches adapter position only because all rows fit in the laid-out box; the
        // click opens the row's list dialog.
        list().getChildAt(row).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Labels are compared by exact text; if none matches nothing is clicked and the test's
            // later checks fail instead.
            if (label.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /** Types the name into the latest (edit) dialog and returns the dialog. */
    private static AlertDialog typeName(String name) {
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the first EditText found anywhere in the dialog's view tree.
        find(edit.getWindow().getDecorView(), EditText.class).setText(name);
        return edit;
    }

    /** Presses OK on the latest dialog; the dialog hands the click to the main looper. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler runs only after the main looper has been idled, so assertions made
        // right after confirm already see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that also tests the root itself and returns the first match, or null when
     * no view of that type exists.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void listSortedByNameAndSelectReturnsName() throws Exception {
        launch("Milk", "111", "Bread", "222", "Cheese", "333");
        // Rows come out sorted by name, each showing the name line and then the code line.
        assertEquals("Bread\n222\nCheese\n333\nMilk\n111\n", rows());
        // Row 1 is Cheese once sorted, which is why Cheese, not Milk, is the expected result.
        choose(1, "Select");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Cheese", shadowOf(activity).getResultIntent().getStringExtra("name_from_barcodes_activity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersOnNameOrCode() throws Exception {
        launch("Milk", "4601", "Bread", "2202");
        activity.findViewById(R.id.barcodes_menu_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // "mIL" still matches Milk, so the name filter ignores case.
        search.setQuery("mIL", false);
        TestSupport.waitFor(() -> rows().equals("Milk\n4601\n"));
        // "220" matches only by code 2202, so the filter checks codes as well as names.
        search.setQuery("220", false);
        TestSupport.waitFor(() -> rows().equals("Bread\n2202\n"));
        search.setQuery("", false);
        TestSupport.waitFor(() -> rows().equals("Bread\n2202\nMilk\n4601\n"));

        // A barcode added while a filter is on brings back the whole list with it.
        search.setQuery("mIL", false);
        TestSupport.waitFor(() -> rows().equals("Milk\n4601\n"));
        ((BarcodeAdapter) list().getAdapter()).addItem(new Barcode("555", "Tea", -1, 1L, 1));
        // Adding through the adapter while "mIL" is active drops the filter: all three rows
        // appear, still sorted by name.
        assertEquals("Bread\n2202\nMilk\n4601\nTea\n555\n", rows());
    }

    @Test
    public void emptyLabelThenBarcodeAddedThroughButton() throws Exception {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The add button opens AddBarcodeActivity for a result with request code 8.
        assertEquals(8, started.requestCode);
        assertEquals(AddBarcodeActivity.class.getName(), started.intent.getComponent().getClassName());

        // Stored before the result arrives, because the result intent carries only the code "555".
        dao.insert(new Barcode("555", "Tea", -1, 1L, 1));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("code", "555"));
        TestSupport.waitFor(() -> rows().equals("Tea\n555\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void editRefusesEmptyNameThenUpdatesAndSendsWhenBoxChecked() throws Exception {
        // Edits with the box checked are sent through BarcodeClient, which needs the test server
        // running.
        TestSupport.startServer();
        launch("Milk", "bc-edit-1");
        choose(0, "Edit");
        typeName("");
        // An empty name is refused with a toast, so nothing is saved yet.
        confirm();
        assertEquals(activity.getString(R.string.barcode_name_empty), ShadowToast.getTextOfLatestToast());

        typeName("butter");
        confirm();
        // Typed as "butter" but listed as "Butter", so the saved name is capitalized.
        TestSupport.waitFor(() -> rows().equals("Butter\nbc-edit-1\n"));
        // With the checkbox left as shown, the edit also reaches the server.
        assertEquals("Butter", BarcodeClient.getInstance().fetchBarcode("bc-edit-1").blockingFirst().getName());

        choose(0, "Edit");
        // Unchecking the box keeps the new name local: it is stored with dontSend set to 1 while
        // the server still returns Butter.
        find(typeName("cream").getWindow().getDecorView(), CheckBox.class).setChecked(false);
        confirm();
        TestSupport.waitFor(() -> rows().equals("Cream\nbc-edit-1\n"));
        Barcode stored = dao.observeByCode("bc-edit-1").blockingFirst();
        assertEquals("Cream", stored.getName());
        assertEquals(1, stored.getDontSend());
        assertEquals("Butter", BarcodeClient.getInstance().fetchBarcode("bc-edit-1").blockingFirst().getName());
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        launch("Milk", "777");
        choose(0, "Delete");
        // Delete asks first; only the positive answer removes the row.
        confirm();
        TestSupport.waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("", rows());
        assertTrue(dao.observeAll().blockingFirst().isEmpty());
    }
}
