/*
 * Looks up MIME types for file paths in the MediaStore video, audio and image stores.
 * getSingleMime answers one path with up to three queries. The constructor batches many paths into
 * chunks of 700 and keeps one open cursor per store per chunk. It records, for each path, which
 * store matched and at which row. Callers then step with moveToNext and read getMime in the same
 * order as the paths array, and finish with close().
 */
package org.taltalix.ro.meridian.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import java.util.ArrayList;

public class MimeCursor {

    /**
     * Sets how many paths go into one IN (...) query, which limits the number of bound ? arguments
     * per query.
     */
    private static final int DIVIDE_LIMIT = 700;
    /**
     * Index into the paths array given to the constructor; it starts at 0 and has no upper bound
     * check.
     */
    private int mPointerCursor = 0;

    /**
     * Runs parallel to the paths array: entry i tells where the MIME type of paths[i] can be
     * found.
     */
    private MimePointer[] mMimePointer;
    /**
     * Element k of each list is the cursor for chunk k, even when the query returned null, so
     * chunk numbers stay aligned.
     */
    private ArrayList<Cursor> mVideoCursor, mAudioCursor, mImageCursor;

    static final int TYPE_VIDEO = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_IMAGE = 2;
    static final int TYPE_OTHERS = 3;

    /**
     * Checks video, then audio, then images, and returns the first match; returns "" when no store
     * has the path or a query gives null.
     */
    public static String getSingleMime( Context context, String path ) {
        String mime;
        Cursor c = context.getContentResolver().query( Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Video.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?" , new String[] { path }, null );
        if (c != null) {
            if ( c.moveToFirst() ) { mime = c.getString(c.getColumnIndex(Video.Media.MIME_TYPE)); c.close(); return mime; }
            else                                        c.close();
        }

        c = context.getContentResolver().query( Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Audio.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?" , new String[] { path }, null );
        if (c != null) {
            if ( c.moveToFirst() ) { mime = c.getString(c.getColumnIndex(Audio.Media.MIME_TYPE)); c.close(); return mime; }
            else                                        c.close();
        }

        // Video.Media.MIME_TYPE and Images.Media.MIME_TYPE both come from MediaStore.MediaColumns,
        // so this reads the same column name.
        Cursor o = context.getContentResolver().query( Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Video.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + "=?" , new String[] { path }, null );
        if (o != null) {
            if ( o.moveToFirst() ) { mime = o.getString(o.getColumnIndex(Video.Media.MIME_TYPE)); o.close(); return mime; }
            else                              o.close();
        }
        return "";
    }

    /**
     * Each pass handles one chunk, paths[count*700] up to 700 entries on. It queries each store
     * with that chunk and records which store holds each path. For example, 1500 paths give three
     * passes of 700, 700 and 100. The cursors stay open after construction because getMime reads
     * them later; close() releases them.
     */
    public MimeCursor( Context context, String[] paths ) {
        // Chunk number; chunk k covers paths from k*700 up to but not including (k+1)*700.
        int count = 0;
        boolean more = true;
        mMimePointer = new MimePointer[paths.length];
        mVideoCursor = new ArrayList<Cursor>();
        mAudioCursor = new ArrayList<Cursor>();
        mImageCursor = new ArrayList<Cursor>();
        while (more) {
            more = false;
            StringBuffer questionmarks = new StringBuffer();
            questionmarks.append(" IN (");
            // For 3 paths this builds " IN (?,?,?)"; each ? but the one for the last path is
            // followed by a comma.
            for( int i = count * DIVIDE_LIMIT; i < paths.length ; i++ ) {
                if (i >= (count+1) * DIVIDE_LIMIT) {
                    more = true;
                    // On reaching the next chunk, the trailing comma after the 700th ? is removed
                    // before the closing bracket.
                    questionmarks.deleteCharAt(questionmarks.length() - 1);
                    break;
                }
                questionmarks.append("?");
                if (i < paths.length - 1) {
                    questionmarks.append(",");
                }
            }
            questionmarks.append(")");
            // Takes min(700, remaining) paths; with 1500 paths, chunk 2 copies 100 of them.
            String[] tmppaths = new String[Math.min(DIVIDE_LIMIT, paths.length - count * DIVIDE_LIMIT)];
            System.arraycopy(paths, count * DIVIDE_LIMIT, tmppaths, 0, Math.min(DIVIDE_LIMIT, paths.length - count * DIVIDE_LIMIT));

            ArrayList<String> video = new ArrayList<String>();
            Cursor c;
            mVideoCursor.add( c = context.getContentResolver().query( Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Video.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + questionmarks.toString() , tmppaths, null ) );
            // Column 0 is DATA, so the list order matches the cursor rows and an index in it is a
            // cursor position.
            if (c != null) while( mVideoCursor.get(count).moveToNext() ) { video.add( mVideoCursor.get(count).getString( 0 ) ); };

            ArrayList<String> audio = new ArrayList<String>();
            mAudioCursor.add( c = context.getContentResolver().query( Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Audio.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + questionmarks.toString() , tmppaths, null ) );
            if (c != null) while( mAudioCursor.get(count).moveToNext() ) { audio.add( mAudioCursor.get(count).getString( 0 ) ); };

            ArrayList<String> image = new ArrayList<String>();
            mImageCursor.add( c = context.getContentResolver().query( Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns.DATA, Images.Media.MIME_TYPE}, MediaStore.MediaColumns.DATA + questionmarks.toString() , tmppaths, null ) );		
            if (c != null) while( mImageCursor.get(count).moveToNext() ) { image.add( mImageCursor.get(count).getString( 0 ) ); };

            // A path found in more than one store counts as video first, then audio, then image; a
            // path found nowhere gets TYPE_OTHERS with position -1.
            for ( int i = 0 ; i < tmppaths.length ; i++ ) {
                int video_index = video.indexOf(tmppaths[i]);
                if (video_index >= 0) {
                    // The chunk offset turns the chunk-local index i back into the index in the
                    // full paths array.
                    mMimePointer[count * DIVIDE_LIMIT + i] = new MimePointer( TYPE_VIDEO, video_index );
                    continue;
                }

                int audio_index = audio.indexOf(tmppaths[i]);
                if (audio_index >= 0) {
                    mMimePointer[count * DIVIDE_LIMIT + i] = new MimePointer( TYPE_AUDIO, audio_index );
                    continue;
                }

                int image_index = image.indexOf(tmppaths[i]);
                if (image_index >= 0) {
                    mMimePointer[count * DIVIDE_LIMIT + i] = new MimePointer( TYPE_IMAGE, image_index );
                    continue;
                }
                mMimePointer[count * DIVIDE_LIMIT + i] = new MimePointer( TYPE_OTHERS, -1 );
            }

            count = count + 1;
        }

    }

    /**
     * Moving past the last path makes the next getMime throw ArrayIndexOutOfBoundsException.
     */
    public void moveToNext() {
        mPointerCursor = mPointerCursor + 1;
    }

    public String getMime(){
        String mime = "";
        // the partition follows from the path's index; the pointer holds the row within that partition's cursor
        int chunk = mPointerCursor / DIVIDE_LIMIT;
        // For TYPE_OTHERS the position is -1 and -1 % 700 stays -1, but that case reads no cursor.
        int remainder = mMimePointer[mPointerCursor].position % DIVIDE_LIMIT;
        try {
            switch (mMimePointer[mPointerCursor].type) {
            case TYPE_VIDEO:
                mVideoCursor.get(chunk).moveToPosition( remainder );
                mime = mVideoCursor.get(chunk).getString( mVideoCursor.get(chunk).getColumnIndexOrThrow(Video.Media.MIME_TYPE) );
                break;
            case TYPE_AUDIO:
                mAudioCursor.get(chunk).moveToPosition( remainder );
                mime = mAudioCursor.get(chunk).getString( mAudioCursor.get(chunk).getColumnIndexOrThrow(Audio.Media.MIME_TYPE) );
                break;
            case TYPE_IMAGE:
                mImageCursor.get(chunk).moveToPosition( remainder );
                mime = mImageCursor.get(chunk).getString( mImageCursor.get(chunk).getColumnIndexOrThrow(Images.Media.MIME_TYPE) );
                break;
            case TYPE_OTHERS:
            default:
                break;
            }
        } catch(CursorIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return mime;
    }

    /**
     * Closes the cursors of every chunk; getMime can't be used afterwards.
     */
    public void close() {
        for (Cursor c : mVideoCursor) if (c != null) c.close();
        for (Cursor c : mAudioCursor) if (c != null) c.close();
        for (Cursor c : mImageCursor) if (c != null) c.close();
    }

    /**
     * Pairs the store that matched a path with the row position inside that chunk's cursor.
     */
    private class MimePointer {

        int position;
        int type;  

        public MimePointer( int type, int position ) {
            this.type = type;
            this.position = position;
        }
    }

    public static enum MimeCategory {
        Audio,
        Video,
        Image
    }
}
