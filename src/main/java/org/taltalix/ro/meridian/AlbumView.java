/*
 * An ImageView that the music player fills with album art through setArtwork; it draws nothing of
 * its own.
 */
package org.taltalix.ro.meridian;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Album art of the music player.
 */
public class AlbumView extends ImageView {

	/**
	 * The two-argument constructor lets the view be inflated from a layout.
	 */
	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the bitmap; null clears the view.
	 */
	public void setArtwork(Bitmap artwork) {
		setImageBitmap(artwork);
	}
}
