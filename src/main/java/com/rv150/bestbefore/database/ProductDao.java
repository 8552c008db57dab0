/*
 * Keeps products in the SQLite table product and turns its rows back into Product objects, all
 * through one shared DatabaseHelper. Removal is soft at first: the flag removed (0 or 1) and a
 * removed_at time move a product to the removed list. From there restore brings it back, and
 * clearRemoved or deleteById erase it for good. Freshness is judged against the clock at each call
 * by comparing the date column, a best-before time in epoch milliseconds, with now: later means
 * active, earlier means expired. Every read maps rows through toProduct, and insert and update
 * write the same columns back, with a NULL group_id standing for the -1 "no group" value.
 */
package com.rv150.bestbefore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rv150.bestbefore.Models.Product;
import com.rv150.bestbefore.activity.MainActivity;
import com.rv150.bestbefore.service.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ProductDao {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ProductDao instance;

    private final DatabaseHelper dbHelper;

    private ProductDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized so two threads calling it first at the same moment cannot build two instances;
     * the context only matters on the first call, and later arguments are ignored.
     */
    public static synchronized ProductDao getInstance(Context context) {
        if (instance == null) {
            instance = new ProductDao(context);
        }
        return instance;
    }

    /**
     * Reads the row at the cursor's current position without moving it, so callers must position
     * it with moveToNext first. Columns are looked up by name, so the query must return all of
     * these columns (SELECT *), or getColumnIndexOrThrow throws.
     */
    private Product toProduct(Cursor cursor) {
        // A NULL name, which update writes for an empty title, stays null here instead of becoming
        // text.
        String name = null;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("name"))) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        }
        long time = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        long createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
        long producedAt = cursor.getLong(cursor.getColumnIndexOrThrow("produced"));
        int quantity = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"));
        int measure = cursor.getInt(cursor.getColumnIndexOrThrow("measure"));
        // A NULL group_id maps back to -1, the same value that insert and update turn into NULL,
        // so a round trip keeps "no group".
        long groupId = -1;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow("group_id"))) {
            groupId = cursor.getLong(cursor.getColumnIndexOrThrow("group_id"));
        }
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int viewed = cursor.getInt(cursor.getColumnIndexOrThrow("viewed"));
        int removed = cursor.getInt(cursor.getColumnIndexOrThrow("removed"));
        long removedAt = cursor.getLong(cursor.getColumnIndexOrThrow("removed_at"));
        long photoId = cursor.getLong(cursor.getColumnIndexOrThrow("photo"));

        // Each stored millisecond value gets its own Calendar in the device's default time zone.
        Calendar bestBefore = Calendar.getInstance();
        bestBefore.setTimeInMillis(time);
        Calendar createdAtCalendar = Calendar.getInstance();
        createdAtCalendar.setTimeInMillis(createdAt);
        Calendar producedCalendar = Calendar.getInstance();
        producedCalendar.setTimeInMillis(producedAt);

        // removed_at is handed on as the raw millisecond long, not as a Calendar.
        Product product = new Product(name, bestBefore, createdAtCalendar, quantity, groupId);
        product.setId(id);
        product.setViewed(viewed);
        product.setRemoved(removed);
        product.setRemovedAt(removedAt);
        product.setProduced(producedCalendar);
        product.setMeasure(measure);
        product.setPhoto(photoId);
        return product;
    }

    /**
     * Permanently deletes every soft-removed row; rows with removed = 0, fresh or expired, are
     * kept.
     */
    public void clearRemoved() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("product",
                "removed = ?",
                new String[]{String.valueOf(1)});
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("product", null, null);
    }

    /**
     * Soft-removes every product whose best-before time is still ahead, stamping all of them with
     * the same removed_at from one clock reading.
     */
    public void markFreshAsRemoved() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Calendar calendar = new GregorianCalendar();

        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("removed_at", calendar.getTimeInMillis());

        // The comparison is strict: with now = 1000, a row dated 1500 is marked, one dated 900 is
        // not, and one dated exactly 1000 matches neither this nor markExpiredAsRemoved. The
        // removed = 0 condition stops already removed rows from getting a new removed_at.
        db.update("product", values,
                "date > ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
    }

    /**
     * Same as markFreshAsRemoved but limited to one group; passing -1 matches nothing, because
     * ungrouped rows hold NULL, which never equals a value.
     */
    public void markGroupFreshAsRemoved(long groupId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Calendar calendar = new GregorianCalendar();

        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("removed_at", calendar.getTimeInMillis());

        db.update("product", values,
                "group_id = ? AND date > ? AND removed = ?",
                new String[]{String.valueOf(groupId), String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
    }

    /**
     * Soft-removes every not yet removed product whose best-before time has passed, using one
     * clock reading for both the filter and removed_at.
     */
    public void markExpiredAsRemoved() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Calendar calendar = new GregorianCalendar();

        ContentValues values = new ContentValues();
        values.put("removed", 1);
        values.put("removed_at", calendar.getTimeInMillis());

        db.update("product", values,
                "date < ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
    }

    /**
     * Marks one row by id whatever its current state, so calling it on a row that is already
     * removed refreshes removed_at and moves the row to the top of getRemoved. If no row has that
     * id, nothing changes.
     */
    public void markRemoved(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("removed", 1);
        Calendar calendar = Calendar.getInstance();
        values.put("removed_at", calendar.getTimeInMillis());

        db.update("product", values,
                "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Returns every row, removed or not, in whatever order SQLite yields; an empty table gives an
     * empty list, never null.
     */
    public List<Product> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM product", null);
        List<Product> products = new ArrayList<>();
        while (cursor.moveToNext()) {
            products.add(toProduct(cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Checks only the removed flag, so expired products are returned along with fresh ones.
     */
    public List<Product> getNotRemoved() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM product WHERE removed = ?",
                new String[]{String.valueOf(0)});

        List<Product> products = new ArrayList<>();
        while (cursor.moveToNext()) {
            products.add(toProduct(cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Counts through the cursor size and selects only _id, so no Product objects are built. For a
     * real group it uses the same filter as getByGroup.
     */
    public int countActiveInGroup(long groupId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = database.rawQuery("SELECT _id FROM product WHERE group_id = ? AND date > ? AND removed = ?",
                new String[]{String.valueOf(groupId), String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public List<Product> getActive() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = db.rawQuery("SELECT * FROM product WHERE date > ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});

        List<Product> activeProducts = new ArrayList<>();
        while (cursor.moveToNext()) {
            activeProducts.add(toProduct(cursor));
        }
        cursor.close();
        return activeProducts;
    }

    public int countActive() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = database.rawQuery("SELECT _id FROM product WHERE date > ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * For any other id, returns only the fresh, not removed products of that group, judged against
     * the clock at the moment of the call.
     */
    public List<Product> getByGroup(long groupId) {
        // This group id selects every product that is not removed
        if (groupId == MainActivity.ALL_FRESH_PRODUCTS) {
            return getNotRemoved();
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Calendar calendar = new GregorianCalendar();
        Cursor cursor = db.rawQuery("SELECT * FROM product WHERE group_id = ? AND date > ? AND removed = ?",
                new String[]{String.valueOf(groupId), String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});

        List<Product> products = new ArrayList<>();
        while (cursor.moveToNext()) {
            products.add(toProduct(cursor));
        }

        cursor.close();
        return products;
    }

    /**
     * Expired means a best-before time strictly earlier than now and not removed; countExpired
     * applies the same filter without building objects.
     */
    public List<Product> getExpired() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Calendar calendar = new GregorianCalendar();
        Cursor cursor = db.rawQuery("SELECT * FROM product WHERE date < ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});

        List<Product> expiredProducts = new ArrayList<>();
        while (cursor.moveToNext()) {
            expiredProducts.add(toProduct(cursor));
        }
        cursor.close();
        return expiredProducts;
    }

    public int countExpired() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = database.rawQuery("SELECT _id FROM product WHERE date < ? AND removed = ?",
                new String[]{String.valueOf(calendar.getTimeInMillis()), String.valueOf(0)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public List<Product> getRemoved() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Rows are sorted by removed_at in descending order, so the newest removals come first.
        Cursor cursor = db.rawQuery("SELECT * FROM product WHERE removed = ? ORDER BY removed_at DESC",
                new String[]{String.valueOf(1)});

        List<Product> removedProducts = new ArrayList<>();
        while (cursor.moveToNext()) {
            removedProducts.add(toProduct(cursor));
        }
        cursor.close();
        return removedProducts;
    }

    public int countRemoved() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT _id FROM product WHERE removed = ?",
                new String[]{String.valueOf(1)});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. The
     * product's own id is neither read nor set here.
     */
    public long insert(Product product) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        String name = product.getTitle();
        // A null or empty title is left out of the values, so the column gets whatever default the
        // table defines.
        if (name != null && !name.isEmpty()) {
            values.put("name", name);
        }

        values.put("date", product.getDate().getTimeInMillis());
        values.put("created_at", product.getCreatedAt().getTimeInMillis());
        values.put("quantity", product.getQuantity());
        values.put("measure", product.getMeasure());

        // -1 means no group and is stored as NULL, which toProduct reads back as -1.
        long groupId = product.getGroupId();
        if (groupId == -1) {
            values.putNull("group_id");
        } else {
            values.put("group_id", groupId);
        }

        values.put("viewed", product.getViewed());
        values.put("removed", product.getRemoved());
        values.put("removed_at", product.getRemovedAt());
        values.put("produced", product.getProduced().getTimeInMillis());
        values.put("photo", product.getPhoto());

        return db.insert("product", null, values);
    }

    public void restore(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues parameters = new ContentValues();
        parameters.put("removed", 0);

        db.update("product", parameters,
                "_id = ?",
                new String[]{String.valueOf(id)});
    }

    public void deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("product",
                "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Writes to the row with the product's id and leaves created_at unchanged, because that column
     * is not in the values. If no row matches the id, nothing changes.
     */
    public void update(Product product) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        String productName = product.getTitle();
        // Unlike insert, an empty title is written here as an explicit NULL, which clears any
        // earlier name.
        if (productName == null || productName.isEmpty()) {
            values.putNull("name");
        } else {
            values.put("name", productName);
        }

        values.put("date", product.getDate().getTimeInMillis());
        values.put("quantity", product.getQuantity());
        values.put("measure", product.getMeasure());

        long groupId = product.getGroupId();
        if (groupId == -1) {
            values.putNull("group_id");
        } else {
            values.put("group_id", groupId);
        }

        values.put("viewed", product.getViewed());
        values.put("removed", product.getRemoved());
        values.put("removed_at", product.getRemovedAt());
        values.put("produced", product.getProduced().getTimeInMillis());
        values.put("photo", product.getPhoto());

        db.update("product", values,
                "_id = ?",
                new String[]{String.valueOf(product.getId())});
    }
}
