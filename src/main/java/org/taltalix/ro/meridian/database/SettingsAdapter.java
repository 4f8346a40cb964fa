/*
 * Stores string settings as entry/value rows in a settings table that SettingsDatabaseHelper
 * opens. A caller, such as MConfig, creates the adapter, calls open(), reads through getSettings
 * or writes through updateSettings, then calls close(). updateSettings decides between insert and
 * update by first looking the entry up with getSettings.
 */
package org.taltalix.ro.meridian.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SettingsAdapter {
    private final Context mCtx;
    private SettingsDatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_TABLE = "settings";
    public static final String KEY_ENTRY = "entry";
    public static final String KEY_VALUE = "value";

    /**
     * Package-private, so only classes in this package, such as MConfig, can create it.
     */
    SettingsAdapter( Context ctx ) {
        this.mCtx = ctx;
    }

    SettingsAdapter open() throws SQLException {
        mDbHelper = new SettingsDatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    void close() {
        mDb.close();
        mDbHelper.close();
    }

    Cursor getSettings( String entry ) {
        Cursor c = mDb.query(DATABASE_TABLE, 
            new String[] { KEY_VALUE },
            KEY_ENTRY + "=?", new String[] { entry }, null, null, null);

        // Moves to the first row ahead of time so callers can read the value without moving the
        // cursor; the caller closes it.
        if (c != null && c.getCount() > 0) c.moveToFirst();
        return c;
    }

    /**
     * Returns true after an insert without checking the insert's result; after an update it
     * returns true only if at least one row changed.
     */
    boolean updateSettings( String entry, String value ) {

        Cursor c = getSettings( entry );
        if (c.getCount() == 0) {
            c.close();
            ContentValues content = new ContentValues(); 
            content.put(KEY_ENTRY, entry);
            content.put(KEY_VALUE, value);
            
            mDb.insert(DATABASE_TABLE, null, content);
            return true; 
        } else {
            c.close();
            ContentValues content = new ContentValues(); 
            // Writes the entry back with the same key it is matched on, so the key itself does not
            // change.
            content.put(KEY_ENTRY, entry);
            content.put(KEY_VALUE, value);

            return mDb.update(DATABASE_TABLE, content, KEY_ENTRY + "=?", new String[] { entry }) > 0;
        }
    }
}
