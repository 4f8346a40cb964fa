/*
 * Contract for a music index screen: a subclass supplies the list adapter, handles a row click and
 * restores the last used row; the constants name the index kinds and the intent key that carries
 * one.
 */
package org.taltalix.ro.meridian;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * @brief An index of music library
 *
 */
public abstract class MeridianIndex {
    public static final int TYPE_INDEX_ALBUM = 2;
    public static final int TYPE_INDEX_ARTIST = 1;
    public static final int TYPE_INDEX_COMPOSER = 3;
    public static final int TYPE_FREE_PLAYLIST = 4;
    public static final int TYPE_INTIMATE = 5;
    public static final String KEY_INDEX_TYPE = "index_type";
    
    abstract public ListAdapter getAdapter();
    public abstract void onItemClicked(int position);
    public abstract void seekToLastUsed(ListView l);
}
