/*
 * Wraps the media index database for reading and writing rows keyed by file path. A caller creates
 * the adapter, calls open() to get a writable database through MediaDatabaseHelper, runs queries
 * or edits, and then calls close(). Methods that return a Cursor leave closing it to the caller.
 * compact() goes through this same cycle to drop MP3 rows whose files no longer exist on disk.
 */
package org.taltalix.ro.meridian.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;

public class MediaDatabaseAdapter {
    private final Context mCtx;
    private MediaDatabaseHelper mDbHelper;
    /**
     * Stays null until open() runs, so every query method and close() depend on open() being
     * called first.
     */
    public SQLiteDatabase mDb;
    
    /**
     * Opens its own adapter, walks every stored MP3 path and deletes each row whose file is
     * missing, then closes the cursor and the adapter.
     */
    public static void compact( Context c ) {
        MediaDatabaseAdapter m = new MediaDatabaseAdapter(c);
        m.open();
        
        Cursor mc = m.listPath_MP3();
        if( mc.moveToFirst() )	do {
            String path = mc.getString(mc.getColumnIndex(Constants.COL_PATH));
            if (path == null) mc.moveToNext();
            else if (!new File(path).exists()) m.delete( path, Constants.TABLE_MP3 );
        } while (mc.moveToNext());
        mc.close();
        m.close();
    }
    
    public MediaDatabaseAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Builds a new helper on each call; getWritableDatabase creates or upgrades the database file
     * through that helper as needed.
     */
    public MediaDatabaseAdapter open() throws SQLException {
        mDbHelper = new MediaDatabaseHelper( mCtx );
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDb.close();
        mDbHelper.close();
    }
    
    /**
     * Looks only in the MP4 table and returns -1 when the path has no row, so -1 means "not
     * indexed".
     */
    long getLastModified( String path ){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Constants.TABLE_MP4);
        Cursor c = queryBuilder.query(mDb, new String[] { Constants.COL_LAST_MODIFIED }, Constants.COL_PATH + "=?", new String[] { path }, null, null, null);
        if (!c.moveToFirst()) { 
            c.close();
            return -1; 
        } else {
            long last_modified = c.getLong( c.getColumnIndex(Constants.COL_LAST_MODIFIED));
            c.close();
            return last_modified;
        }
    }
    
    /**
     * The path is bound as a query argument, so quotes in it need no escaping.
     */
    public Cursor getIndex( String path, String table, String[] columns ) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table);
        return queryBuilder.query(mDb, columns, Constants.COL_PATH + "=?", new String[] { path }, null, null, null);
    }
    
    /**
     * The where text is appended to the query unchanged, with no bound arguments; strings from
     * WhereClauseBuilder are built for this.
     */
    public Cursor select( String table, String[] selectKeys, String where ){
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.appendWhere(where);
        builder.setTables(table);
        Cursor c = builder.query( mDb, 
                selectKeys, 
                null, null, null, null, null );
        return c;
    }
    
    /**
     * Unlike select, the selection here takes ? placeholders filled from queryArgs.
     */
    public Cursor query( String table, String[] selectKeys, String query, String[] queryArgs, String orderBy ){
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);        
        Cursor c = builder.query( mDb, 
                selectKeys, 
                query, queryArgs, null, null, orderBy );
        return c;
    }
    
    /**
     * Returns the distinct values of one column, sorted ascending; stored values b, a, b give [a,
     * b]. With no rows the list is empty.
     */
    public ArrayList<String> listIndexes( String table, String indexName ){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);
        queryBuilder.setTables(table);
        
        ArrayList<String> list  = new ArrayList<String>();
        Cursor c = queryBuilder.query( mDb, 
                new String[] { indexName },
                null, null, null, null, indexName + " ASC"); 
        if (c.moveToFirst()) do {
            list.add(c.getString(c.getColumnIndex(indexName)));
        } while (c.moveToNext());
        c.close();
        return list;
    }
    
    /**
     * Selects only the path column of every MP3 row; the caller must close the cursor.
     */
    public Cursor listPath_MP3(){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Constants.TABLE_MP3);
        Cursor c = queryBuilder.query(mDb, 
                new String[] { Constants.COL_PATH },
                null, null, null, null, null);
        return c;
    }

    
    /**
     * SQLiteDatabase.insert reports a conflict, such as a duplicate primary-key path, by returning
     * -1 instead of throwing, and nothing is returned here.
     */
    public void insert( String table, ContentValues values ){
        mDb.insert( table,
                          null,
                          values);
    }
    
    public void update( String path, String table, ContentValues values ){
        // Removes path from the caller's own ContentValues so the key column keeps its value; the
        // caller sees the key gone afterwards.
        if (values.containsKey( Constants.COL_PATH )) values.remove( Constants.COL_PATH );
        
        mDb.update( table, values, Constants.COL_PATH + "=?", new String[] { path });
    }
    
    public void delete( String path, String table ){
        mDb.delete( table,
                        Constants.COL_PATH + "=?", new String[] { path });
    }
    
    /*
     * Inner Classes
     */    
	public static class WhereClauseBuilder {
		/**
		 * Swaps each straight apostrophe for a typographic one so the value cannot end the quoted
		 * literal. For example, key artist with value Guns N' Roses gives artist='Guns N’ Roses',
		 * which matches only rows stored with the typographic mark. A null value throws.
		 */
		public static String whereKeyEquals(final String key, String value) {
				if ( value.contains("'") ) value = value.replace("'", "’");
				return key + "='" + value + "'";
			}
	}
}
