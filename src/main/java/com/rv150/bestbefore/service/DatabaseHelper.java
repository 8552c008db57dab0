/*
 * A lazily created, process-wide SQLiteOpenHelper for bestbefore.db. The first time the database
 * is opened, onCreate creates the product, groups and barcode tables. getInstance is synchronized,
 * so concurrent first calls still produce one helper. It holds only the application context.
 */
package com.rv150.bestbefore.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database, shared by ProductDao, GroupDao and BarcodeDao.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bestbefore.db";
    /**
     * onUpgrade has an empty body, so a higher version number leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The static instance outlives any activity, so only the application context is kept.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates and times are stored as INTEGER. name and group_id may be NULL, and MainActivity
        // shows a placeholder for a missing title.
        db.execSQL("CREATE TABLE product (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "date INTEGER NOT NULL, created_at INTEGER NOT NULL, produced INTEGER NOT NULL, "
                + "quantity INTEGER NOT NULL DEFAULT 1, measure INTEGER NOT NULL DEFAULT 0, "
                + "group_id INTEGER, viewed INTEGER NOT NULL DEFAULT 0, "
                + "removed INTEGER NOT NULL DEFAULT 0, removed_at INTEGER NOT NULL DEFAULT 0, "
                + "photo INTEGER NOT NULL DEFAULT 0)");
        // UNIQUE on name makes a second group with the same name fail to insert; ImportTask looks
        // a name up before it inserts one.
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL UNIQUE)");
        // UNIQUE on code allows one row per barcode; AddBarcodeActivityTest expects a duplicate
        // code to be refused.
        db.execSQL("CREATE TABLE barcode (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "code TEXT NOT NULL UNIQUE, name TEXT NOT NULL, date INTEGER NOT NULL, "
                + "dont_send INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
