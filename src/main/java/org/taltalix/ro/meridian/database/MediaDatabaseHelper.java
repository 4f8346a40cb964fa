/*
 * Creates and versions the SQLite file behind MediaDatabaseAdapter. SQLiteOpenHelper calls
 * onCreate the first time the file is opened, which builds the mp3_index and mp4_index tables. It
 * calls onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package org.taltalix.ro.meridian.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open run onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Making path the primary key allows only one row per file.
     */
    static String query_createMP3 = 
        "create table " + Constants.TABLE_MP3 + " ("
                + Constants.COL_PATH + " text primary key, "
                + Constants.COL_BITRATE + " integer, "
                + Constants.COL_VBR + " integer, "
                + Constants.COL_RATING + " integer" + ");";

    static String query_createMP4 = 
        "create table " + Constants.TABLE_MP4 + " ("			
                + Constants.COL_PATH + " text primary key, "
                + Constants.COL_LAST_MODIFIED + " integer, "
                + Constants.COL_WIDTH + " integer, "
                + Constants.COL_HEIGHT + " integer, "
                + Constants.COL_CODEC_V + " text, "
                + Constants.COL_CODEC_A + " text "
                + ");";
	                
    public MediaDatabaseHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one onCreate call, so a fresh database always has both.
        db.execSQL(query_createMP3);
        db.execSQL(query_createMP4);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                    int newVersion) {

    	// Drops both tables before recreating them, so an upgrade discards every indexed row,
    	// ratings included.
    	db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE_MP3);
    	db.execSQL("DROP TABLE IF EXISTS " + Constants.TABLE_MP4);
        onCreate(db);
    }
}
