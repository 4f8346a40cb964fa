/*
 * Names the SQLite database, tables and columns of the media index. MediaDatabaseHelper builds its
 * create statements from these names, and MediaDatabaseAdapter matches rows by COL_PATH.
 */
package org.taltalix.ro.meridian.database;

public class Constants {
	public static final String DATABASE_NAME		= "media_index";
	
	public static final String COL_PATH			= "path";
	public static final String COL_RATING			= "rating";
	public static final String COL_LAST_MODIFIED	= "last_modified";
	
	/**
	 * MP3 Index
	 */
	public static final String TABLE_MP3			= "mp3_index";		
	/**
	 * Holds only path and rating, while the created mp3_index table also has bitrate and vbr
	 * columns.
	 */
	public static final String[] COLS_MP3			= 
		{ COL_PATH, COL_RATING, };
	
	/**
	 * Of this group, only COL_BITRATE and COL_VBR appear in the mp3_index create statement.
	 */
	public static final String COL_COMPOSER		= "composer";
	public static final String COL_ARTIST			= "artist";
	public static final String COL_ALBUM			= "album";
	public static final String COL_TITLE			= "title";
	public static final String COL_HASTITLE		= "hastitle";
	public static final String COL_DURATION		= "duration";
	public static final String COL_THUMB			= "thumb";
	public static final String COL_BITRATE		= "bitrate";
	public static final String COL_VBR			= "vbr";
	public static final String COL_NOWTRACK		= "nowtrack";
	public static final String COL_TOTALTRACK		= "totaltrack";
	public static final String COL_COMMENT		= "comment";
	
	/**
	 * MP4 Index
	 */
	public static final String TABLE_MP4			= "mp4_index";
	
	/**
	 * Together with path and last_modified, these four make up the mp4_index table.
	 */
	public static final String COL_WIDTH			= "width";
	public static final String COL_HEIGHT			= "height";
	public static final String COL_CODEC_V		= "codec_v";
	public static final String COL_CODEC_A		= "codec_a";
}
