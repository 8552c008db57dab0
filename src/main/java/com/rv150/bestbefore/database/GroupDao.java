/*
 * Reads and writes rows of the SQLite table "groups", whose rows hold an _id and a name, through
 * one shared DatabaseHelper, turning each into a Group. Lookups by id or name return null when
 * nothing matches rather than throwing, and getAll returns every row as a list. Inserts report
 * constraint violations as StorageException, while updates and deletes are keyed on _id.
 */
package com.rv150.bestbefore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.rv150.bestbefore.Models.Group;
import com.rv150.bestbefore.exception.StorageException;
import com.rv150.bestbefore.service.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static GroupDao instance;

    private final DatabaseHelper dbHelper;

    private GroupDao(Context context) {
        this.dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Synchronized lazy creation; only the first caller's context is used.
     */
    public synchronized static GroupDao getInstance(Context context) {
        if (instance == null) {
            instance = new GroupDao(context);
        }
        return instance;
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause makes SQLiteDatabase.delete remove every row in the table.
        db.delete("groups", null, null);
    }

    public void deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deleting an id that isn't present has no effect.
        db.delete("groups", "_id=?", new String[]{String.valueOf(id)});
    }

    public Group getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The id is a long, so appending it builds text like "... WHERE _id = 5" with no bound
        // arguments.
        String query = "SELECT * FROM groups WHERE _id = " + id;
        Cursor cursor = db.rawQuery(query, null);

        // An unknown id yields null, as an unknown name does in getByName.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        cursor.close();

        Group group = new Group(name);
        group.setId(id);
        return group;
    }

    public Group getByName(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM groups WHERE name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});

        // A null or empty cursor yields null, matching getById's behaviour.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }

        // Only the first matching row's _id is read, and the Group reuses the name argument rather
        // than the stored value.
        cursor.moveToNext();
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();

        Group group = new Group(name);
        group.setId(id);
        return group;
    }

    public List<Group> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM groups";
        Cursor cursor = db.rawQuery(query, null);

        List<Group> groupList = new ArrayList<>();
        // Each row becomes a Group carrying both its name and _id; an empty table gives an empty
        // list.
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Group group = new Group(name);
            group.setId(id);
            groupList.add(group);
        }
        cursor.close();
        return groupList;
    }

    public long insert(Group group) throws StorageException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", group.getName());

        try {
            // Returns the new _id; a constraint failure surfaces as StorageException.
            return db.insertOrThrow("groups", null, values);
        } catch (SQLiteConstraintException ex) {
            throw new StorageException(ex);
        }
    }

    public void update(Group group) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", group.getName());

        // Only the name column changes, for the row whose _id equals group.getId().
        db.update("groups", values, "_id=?", new String[]{
                String.valueOf(group.getId())
        });
    }

}
