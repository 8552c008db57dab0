/*
 * Tests the main product list screen. setUp stores a group Milk holding Yogurt, due in two days,
 * and Old, two days past. It also stores an untitled product due in three days that belongs to no
 * group. Tests launch MainActivity, pick spinner entries, show dialog fragments and press their
 * buttons. They then check the spinner, the list text, toasts, the removed products and
 * preferences. After each UI step the main looper is idled, so posted work has finished before the
 * assertions run.
 */
package com.rv150.bestbefore.activity;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.database.GroupDao;
import com.rv150.bestbefore.database.ProductDao;
import com.rv150.bestbefore.dialog.DeleteAllDialog;
import com.rv150.bestbefore.dialog.DeleteGroupDialog;
import com.rv150.bestbefore.dialog.RateAppDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ProductDao products;
    /**
     * Id of the Milk group as returned by insert, used as the group of Yogurt and Old.
     */
    private long milk;
    /**
     * Product ids kept so the tests can check which products ended up among the removed ones.
     */
    private long yogurt, old, bread;

    @Before
    public void setUp() throws Exception {
        products = ProductDao.getInstance(RuntimeEnvironment.getApplication());
        milk = GroupDao.getInstance(RuntimeEnvironment.getApplication()).insert(new Group("Milk"));
        yogurt = product("Yogurt", 2, milk);
        old = product("Old", -2, milk);
        // A null title and group -1 give a product in no group, listed as "Untitled product".
        bread = product(null, 3, -1);
    }

    @After
    public void tearDown() throws Exception {
        // The DAO singletons outlive each test, so their rows are cleared here.
        TestSupport.resetStorage();
    }

    /**
     * The expiry date is now plus days: positive values give a product still fresh, negative ones
     * an expired product. The other constructor arguments are the same for every product.
     */
    private long product(String title, int days, long group) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return products.insert(new Product(title, date, Calendar.getInstance(), 1, group));
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the work the activity posted while starting, so the spinner and list are
        // filled on return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Changing the selection posts the list reload; idling lets it finish before the list is read.
     */
    private void select(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(com.rv150.bestbefore.R.id.groups_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String list(MainActivity activity) {
        ListView list = activity.findViewById(com.rv150.bestbefore.R.id.products_list);
        // Measure specs of 0 are UNSPECIFIED, so the list sizes itself freely; the layout then
        // gives it a 1000 by 2000 box in which to create its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return TestSupport.screenText(list);
    }

    /**
     * The first idle lets the fragment build and show its dialog, so that it is the latest dialog.
     * The second idle runs the button's handler.
     */
    private void click(MainActivity activity, DialogFragment dialog, int button) {
        dialog.show(activity.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean removed(long id) {
        // Deleted products are not dropped but listed by getRemoved, which is what these checks
        // search.
        return products.getRemoved().stream().anyMatch(p -> p.getId() == id);
    }

    @Test
    public void showsGroupsAndTheSelectedGroupsProducts() {
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(com.rv150.bestbefore.R.id.groups_spinner);
        // Entry 0 is the fixed "All fresh products" item, followed by one entry per stored group.
        assertEquals(2, spinner.getCount());
        assertEquals("All fresh products", spinner.getItemAtPosition(0));
        assertEquals("Milk", spinner.getItemAtPosition(1));
        String all = list(activity);
        // The date is formatted with the default DateFormat, as the list rows show it.
        String date = java.text.DateFormat.getDateInstance().format(
                products.getAll().stream().filter(p -> p.getId() == yogurt).findFirst().get().getDate().getTime());
        // The "all" view lists the expired Old too, alongside Yogurt and the untitled product.
        assertTrue(all, all.contains("Yogurt\n" + date + "\n") && all.contains("Old") && all.contains("Untitled product"));

        select(activity, 1);
        // The Milk entry lists only Yogurt: Old belongs to Milk but is expired, so it is left out.
        assertEquals("Yogurt\n" + date + "\n", list(activity));
    }

    @Test
    public void deleteAllClearsFreshProductsOfTheSelectedGroup() {
        MainActivity activity = launch();
        select(activity, 1);
        // With Milk selected, delete-all removes only its fresh product; the expired Old and the
        // ungrouped product stay.
        click(activity, new DeleteAllDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("The group was cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(removed(yogurt));
        assertFalse(removed(old) || removed(bread));
        assertEquals("", list(activity));

        select(activity, 0);
        // From entry 0 the remaining fresh product, the ungrouped one, is removed. Old survives
        // and heads the list afterwards.
        click(activity, new DeleteAllDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(removed(bread));
        assertFalse(removed(old));
        assertEquals("Old", list(activity).split("\n")[0]);
    }

    @Test
    public void deleteGroupRemovesGroupButNotAllFreshProducts() {
        MainActivity activity = launch();
        // Entry 0 is not a real group, so deleting it only shows a toast and changes nothing.
        click(activity, new DeleteGroupDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("This group can not be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, GroupDao.getInstance(activity).getAll().size());
        assertTrue(products.getRemoved().isEmpty());

        select(activity, 1);
        // Deleting Milk removes the group and its fresh Yogurt but not the expired Old. The
        // spinner falls back to its single "all" entry at position 0.
        click(activity, new DeleteGroupDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(GroupDao.getInstance(activity).getAll().isEmpty());
        assertTrue(removed(yogurt));
        assertFalse(removed(old) || removed(bread));
        Spinner spinner = activity.findViewById(com.rv150.bestbefore.R.id.groups_spinner);
        assertEquals(1, spinner.getCount());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertTrue(list(activity).contains("Untitled product"));
    }

    @Test
    public void rateDialogButtons() {
        MainActivity activity = launch();
        // The positive button opens a view intent for the app's store page.
        click(activity, new RateAppDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.rv150.bestbefore", intent.getDataString());

        // The negative button postpones the request by storing "rate_postponed_at" and leaves the
        // activity open.
        click(activity, new RateAppDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("rate_postponed_at"));
        assertFalse(activity.isFinishing());

        // The neutral button finishes the activity.
        click(activity, new RateAppDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }
}
