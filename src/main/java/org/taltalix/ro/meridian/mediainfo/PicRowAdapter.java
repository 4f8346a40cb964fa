/*
 * Shows rows that pair an optional artwork image with a text label, taken from a three-column
 * MatrixCursor built by getCursor. The default album icon is decoded once in the constructor and
 * passed to Utils.getCachedArtwork as the fallback drawable. bindView picks up the holder that
 * newView attached as the tag, then loads cached artwork by row id only when the art URI column is
 * non-empty.
 */
package org.taltalix.ro.meridian.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import org.taltalix.ro.meridian.R;
import org.taltalix.ro.meridian.Utils;

public class PicRowAdapter extends SimpleCursorAdapter {
	public static final String _ID = "_id";
	public static final String ARTURI = "ArtUri";
	public static final String TEXT = "Text";
	
	private final BitmapDrawable mDefaultAlbumIcon;
	
	public PicRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		
        Bitmap b = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.unknown_album);
        mDefaultAlbumIcon = new BitmapDrawable(b);
        // The shared default drawable has bitmap filtering and dithering turned off.
        mDefaultAlbumIcon.setFilterBitmap(false);
        mDefaultAlbumIcon.setDither(false);
	}
	
	@Override
	public View newView(Context ctx, Cursor c, ViewGroup pa){
		View v = super.newView(ctx, c, pa);
		ViewHolder vh = new ViewHolder();
		vh.image = (ImageView) v.findViewById(R.id.row_image);
		vh.text = (TextView) v.findViewById(R.id.row_text);
		v.setTag(vh);
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		
		ImageView iv = vh.image;
		final String artUri = cursor.getString(cursor
				.getColumnIndex(ARTURI));
		if ( artUri != null && artUri.length()!=0 ) {
			// the artwork is looked up by the row id
			int artIndex = cursor.getInt(0);
			Drawable d = Utils.getCachedArtwork(context, artIndex, mDefaultAlbumIcon);
			iv.setImageDrawable(d);
		}else{
			// Clearing the image stops a recycled row from showing the artwork of an earlier row.
			iv.setImageDrawable(null);
		}
	
		String text = cursor.getString(cursor.getColumnIndex(TEXT));
		// A null text clears the label, which a reused row would otherwise keep.
		vh.text.setText(text != null ? text : "");
		
	}
	
	static class ViewHolder {
		ImageView image;
		TextView text;
	}

	/**
	 * Each array must hold exactly three values in the order _ID, ARTURI, TEXT;
	 * MatrixCursor.addRow throws IllegalArgumentException when the length does not match.
	 */
	public static MatrixCursor getCursor(List<String[]> data){
		String[] cols = new String[] { _ID, ARTURI, TEXT };
	    
	    MatrixCursor ret = new MatrixCursor(cols);
	    for(String[] d : data)
	    	ret.addRow(d);
	    
	    return ret;
	}

}
