/*
 * Creates and opens the SQLite database "settings" through SQLiteOpenHelper, which calls onCreate
 * on first open and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package org.taltalix.ro.meridian.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the settings database, whose one table "settings" maps each entry to its value.
 */
public class SettingsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "settings";
    private static final int DATABASE_VERSION = 1;

    public SettingsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // entry is the primary key, so each entry holds at most one value.
        db.execSQL("create table settings (entry text primary key, value text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every stored setting; the table is made again empty.
        db.execSQL("DROP TABLE IF EXISTS settings");
        onCreate(db);
    }
}
