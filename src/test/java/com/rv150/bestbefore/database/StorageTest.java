/*
 * Runs the storage DAOs against a Robolectric application context and checks three things: how
 * products are split by expiry date, removed flag and group; that group names and barcode codes
 * must be unique; and how barcodes move from unsent to sent. Each test builds its rows through the
 * getInstance DAOs and compares sorted id lists or counts. tearDown resets storage after every
 * test, so no test sees another's rows.
 */
package com.rv150.bestbefore.database;

import android.content.Context;
import android.content.res.Resources;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.TestSupport;
import com.rv150.bestbefore.exception.StorageException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProductDao products = ProductDao.getInstance(context);

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, so each test's exact id lists and counts
        // start from the state resetStorage leaves.
        TestSupport.resetStorage();
    }

    /**
     * Inserts a product dated today plus days, with the removed flag as given, and returns the id
     * from insert; for example, days = -1 puts the date at yesterday, which is the expired case.
     */
    private long product(int days, long group, int removed) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        Product product = new Product("p", date, Calendar.getInstance(), 1, group);
        product.setRemoved(removed);
        return products.insert(product);
    }

    /**
     * Sorting removes any dependence on query order, and the expected lists below are written in
     * insertion order, so they also rely on ids growing as rows are inserted.
     */
    private static List<Long> ids(List<Product> list) {
        return list.stream().map(Product::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void productsByDateRemovalAndGroup() throws Exception {
        GroupDao groups = GroupDao.getInstance(context);
        long a = groups.insert(new Group("A"));
        long b = groups.insert(new Group("B"));
        long fresh = product(1, a, 0);
        long expired = product(-1, a, 0);
        long removed = product(1, a, 1);
        long other = product(1, b, 0);

        // Only fresh and other are both unremoved and not yet past their date, so they are the
        // active ones across both groups, while expired shows up in getExpired and getNotRemoved
        // but not here.
        assertEquals(Arrays.asList(fresh, other), ids(products.getActive()));
        assertEquals(Collections.singletonList(expired), ids(products.getExpired()));
        assertEquals(Collections.singletonList(removed), ids(products.getRemoved()));
        assertEquals(Arrays.asList(fresh, expired, other), ids(products.getNotRemoved()));
        // Counts must agree with the lists: 2 active, 1 expired, 1 removed, and 1 active in group
        // a, because the expired and removed products there are left out.
        assertEquals(Arrays.asList(2, 1, 1, 1), Arrays.asList(products.countActive(),
                products.countExpired(), products.countRemoved(), products.countActiveInGroup(a)));
        assertEquals(Collections.singletonList(fresh), ids(products.getByGroup(a)));
        // An id that matches no group gives every non-removed product, expired included, rather
        // than an empty list.
        assertEquals(Arrays.asList(fresh, expired, other), ids(products.getByGroup(99990L)));

        // The restored product is still a day ahead of expiry, so it joins group a's list and no
        // removed rows remain.
        products.restore(removed);
        assertEquals(Arrays.asList(fresh, removed), ids(products.getByGroup(a)));
        assertEquals(0, products.countRemoved());
    }

    @Test
    public void uniqueNamesAndCodes() throws Exception {
        GroupDao groups = GroupDao.getInstance(context);
        groups.insert(new Group("A"));
        // A duplicate name must fail with StorageException and must not leave a second row behind.
        assertThrows(StorageException.class, () -> groups.insert(new Group("A")));
        assertEquals(1, groups.getAll().size());

        long b = groups.insert(new Group("B"));
        assertEquals("B", groups.getById(b).getName());
        groups.deleteById(b);
        // After deleteById, getById returns null rather than throwing.
        assertNull(groups.getById(b));

        BarcodeDao barcodes = BarcodeDao.getInstance(context);
        barcodes.insert(new Barcode("123", "Milk", -1, 0, 0));
        // Barcodes are unique by code alone: the same code with a different name still fails.
        assertThrows(StorageException.class, () -> barcodes.insert(new Barcode("123", "Bread", -1, 0, 0)));
    }

    @Test
    public void barcodesUnsentSentAndLookup() throws Exception {
        BarcodeDao barcodes = BarcodeDao.getInstance(context);
        long milk = barcodes.insert(new Barcode("111", "Milk", -1, 0, 0));
        barcodes.insert(new Barcode("222", "Bread", -1, 0, 0));
        List<Barcode> unsent = barcodes.getUnsent();
        assertEquals(2, unsent.size());

        barcodes.markAsSent(unsent.subList(0, 1));
        assertEquals("222", barcodes.getUnsent().get(0).getCode());
        assertEquals(1, barcodes.getUnsent().size());

        Barcode found = barcodes.observeByCode("111").blockingFirst();
        assertEquals(Arrays.asList("Milk", milk), Arrays.asList(found.getName(), found.getId()));
        barcodes.observeByCode("999").test().assertError(Resources.NotFoundException.class);
    }
}
