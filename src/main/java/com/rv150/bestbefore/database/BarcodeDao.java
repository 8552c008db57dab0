/*
 * Reads and writes rows of the SQLite table "barcode" through one shared DatabaseHelper, mapping
 * each row to a Barcode with fromCursor. Reads come in two forms: observeAll, observeByCode and
 * observeByName wrap queries in RxJava Observables that run when subscribed, while getUnsent
 * returns a list directly. Writes (insert, update, markAsSent, deleteById) run immediately on the
 * writable database. The dont_send column links getUnsent and markAsSent: rows read with 0 are
 * later switched to 1 by id.
 */
package com.rv150.bestbefore.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.rv150.bestbefore.Models.Barcode;
import com.rv150.bestbefore.exception.StorageException;
import com.rv150.bestbefore.service.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDao {

    /**
     * Lazily created by getInstance and then reused for the process, so every caller shares one
     * DatabaseHelper.
     */
    private static BarcodeDao instance;

    private final DatabaseHelper dbHelper;

    private BarcodeDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized so two threads can't both see null and build two instances; the context only
     * matters on the first call, later ones are ignored.
     */
    public synchronized static BarcodeDao getInstance(Context context) {
        if (instance == null) {
            instance = new BarcodeDao(context);
        }
        return instance;
    }

    public Observable<List<Barcode>> observeAll() {
        // fromCallable defers the query until subscription and emits the whole list as one item,
        // then completes; an empty table gives an empty list, not an error.
        return Observable.fromCallable(this::loadAll);
    }

    private List<Barcode> loadAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM barcode", null);

        List<Barcode> barcodes = new ArrayList<>();
        while (cursor.moveToNext()) {
            Barcode b = fromCursor(cursor);
            barcodes.add(b);
        }
        cursor.close();
        return barcodes;
    }

    public Observable<Barcode> observeByCode(String code) {
        // Emits at most one Barcode; a missing code ends the stream with
        // Resources.NotFoundException instead of completing empty, so subscribers must handle
        // onError.
        return Observable.create(e -> {
            findByCode(code, e);
        });
    }

    public Observable<Barcode> observeByName(String name) {
        return Observable.create(e -> {
            findByName(name, e);
        });
    }

    private void findByCode(String code, ObservableEmitter<Barcode> e) throws Exception {
        Log.d(BarcodeDao.class.getSimpleName(), "Searching in database...");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM barcode WHERE code = ?",
                new String[]{String.valueOf(code)}
        );
        // A zero-row result is reported as an error, and the cursor is still closed first so it
        // doesn't leak.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            e.onError(new Resources.NotFoundException());
            return;
        }
        // Moves from before-first onto row 0; if several rows share the code only that first one
        // is returned.
        cursor.moveToNext();
        Barcode barcode = fromCursor(cursor);
        cursor.close();
        e.onNext(barcode);
        Log.d(BarcodeDao.class.getSimpleName(), "Found in database!");
        e.onComplete();
    }

    private void findByName(String name, ObservableEmitter<Barcode> e) throws Exception {
        Log.d(BarcodeDao.class.getSimpleName(), "Searching in database...");
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM barcode WHERE name = ?",
                new String[]{String.valueOf(name)}
        );
        // Same not-found handling as findByCode, keyed on the name column instead.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            e.onError(new Resources.NotFoundException());
            return;
        }
        cursor.moveToNext();
        Barcode barcode = fromCursor(cursor);
        cursor.close();
        e.onNext(barcode);
        Log.d(BarcodeDao.class.getSimpleName(), "Found in database!");
        e.onComplete();
    }

    /**
     * Columns are looked up by name, so their order in the table doesn't matter, but a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    private Barcode fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String code = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
        int dontSend = cursor.getInt(cursor.getColumnIndexOrThrow("dont_send"));
        // Note the constructor order (code, name, id, date, dontSend) differs from the read order.
        return new Barcode(code, name, id, date, dontSend);
    }

    // Barcodes whose dont_send flag is 0, i.e. not yet sent
    public List<Barcode> getUnsent() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM barcode WHERE dont_send = ?",
                new String[]{String.valueOf(0)}
        );
        List<Barcode> barcodes = new ArrayList<>();
        while (cursor.moveToNext()) {
            Barcode b = fromCursor(cursor);
            barcodes.add(b);
        }
        cursor.close();
        return barcodes;
    }

    public long insert(Barcode barcode) throws StorageException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("code", barcode.getCode());
        values.put("name", barcode.getName());
        values.put("date", barcode.getDate());
        values.put("dont_send", barcode.getDontSend());

        try {
            // Returns the new row id; a constraint violation is rethrown as StorageException,
            // while other SQL errors pass through unchanged.
            return db.insertOrThrow("barcode", null, values);
        } catch (SQLiteConstraintException ex) {
            throw new StorageException(ex);
        }
    }

    public void markAsSent(List<Barcode> barcodes) {
        // Null or empty input returns before opening the writable database.
        if (barcodes == null || barcodes.isEmpty()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (Barcode bc : barcodes) {
            ContentValues values = new ContentValues();
            values.put("dont_send", 1);
            // One separate update per barcode, matched by _id; an id with no row changes nothing.
            db.update("barcode", values, "_id = ?",
                    new String[] { String.valueOf(bc. getId()) });
        }
    }

    public void deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("barcode", "_id = ?", new String[]{ String.valueOf(id)});
    }

    public void update(Barcode barcode) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("code", barcode.getCode());
        values.put("name", barcode.getName());
        values.put("date", barcode.getDate());
        values.put("dont_send", barcode.getDontSend());

        // Overwrites all four data columns of the row with this id.
        db.update("barcode", values, "_id = ?", new String[]{
                String.valueOf(barcode.getId())
        });
    }
}
