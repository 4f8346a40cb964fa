/*
 * Turns MediaInfo objects into cursor rows and draws those rows in a list. getCursor builds a
 * MatrixCursor whose column order matches the arrays from MediaInfo.getRow. The adapter then binds
 * each column to a TextView or RatingBar. newView stores the looked-up child views as the view's
 * tag, and bindView reads them back, so bindView relies on the view having come from this newView.
 * Colours are chosen while binding: the bitrate colour depends on its text, the playable colour
 * comes from PlayableJudge, and the title colour is read from its own column.
 */
package org.taltalix.ro.meridian.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import org.taltalix.ro.meridian.R;

public class MediaInfoAdapter extends SimpleCursorAdapter {
	public static final String _ID = "_id";
	public static final String TITLE = "Title";
	public static final String DURATION = "Duration";
	public static final String BITRATE = "Bitrate";
	public static final String INFO = "Info";
	public static final String PLAYABLE = "Playable";
	public static final String PATH = "Path";
	public static final String TITLECOLOR = "TitleColor";
	public static final String RATING = "Rating";
	
	public MediaInfoAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public View newView(Context ctx, Cursor c, ViewGroup pa){
		View v = super.newView(ctx, c, pa);
		// Keeping the children in a holder lets bindView run on recycled rows without calling
		// findViewById again.
		ViewHolder vh = new ViewHolder();
		vh.title = (TextView) v.findViewById(R.id.title);
		vh.duration = (TextView) v.findViewById(R.id.duration);
		vh.bitrate = (TextView) v.findViewById(R.id.bitrate);
		vh.info = (TextView) v.findViewById(R.id.info);
		vh.playable = (TextView) v.findViewById(R.id.playable);
		vh.rating = (RatingBar) v.findViewById(R.id.rating);
		v.setTag(vh);
		
		return v;
		
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();

		// filename / video title
		vh.title.setText(cursor.getString(cursor.getColumnIndex(TITLE)));

		// "1h:00:00"
		vh.duration.setText(cursor.getString(cursor.getColumnIndex(DURATION)));

		// 1234kbps / filetype
		String buf = cursor.getString(cursor.getColumnIndex(BITRATE));
		vh.bitrate.setText(buf);
		// Bitrate text starting with "VBR" is drawn orange, and all other text light green.
		if (buf.startsWith("VBR")) {
			vh.bitrate.setTextColor(Color.rgb(255, 210, 150));
		} else
			vh.bitrate.setTextColor(Color.rgb(176, 224, 144));

		// readable codec / resolution and file size
		vh.info.setText(cursor.getString(cursor.getColumnIndex(INFO)));

		String playableString = cursor.getString(cursor
				.getColumnIndex(PLAYABLE));
		vh.playable.setText(playableString);

		vh.playable.setTextColor(PlayableJudge.getColor(playableString));

		// The colour was written as a string with String.valueOf(int), so parseInt gets back the
		// exact ARGB value, including negative ones; for example, Color.WHITE is stored as "-1".
		int titlecolor = Integer.parseInt(cursor.getString(cursor
				.getColumnIndex(TITLECOLOR)));
		vh.title.setTextColor(titlecolor);

		int rating = cursor.getInt(cursor.getColumnIndex(RATING));

		// A rating of zero or less hides the bar, and GONE also removes the space it would take.
		if (rating > 0) {
			vh.rating.setRating(rating);
			vh.rating.setVisibility(View.VISIBLE);
		} else
			vh.rating.setVisibility(View.GONE);
	}

	static class ViewHolder {
		TextView title;
		TextView duration;
		TextView bitrate;
		TextView info;
		TextView playable;
		RatingBar rating;
	}

	public static MatrixCursor getCursor(List<MediaInfo> videoList){
		/**
		 * The minimal field set for ListView's bindEvents.
		 */
		String[] cols = new String[] { 
				_ID,
		        TITLE,		// filename / video title
				DURATION,	// "1:00:00"
				BITRATE,	// 1234kbps / filetype
				INFO,		// readable codec / resolution and file size
				PLAYABLE,	// use color to to judge
				TITLECOLOR,
				RATING,
				PATH
	    };
	    
	    // Ids start at 0 and follow the list order, and getRow puts the id first to match the _ID
	    // column.
	    int id = 0;
	    MatrixCursor ret = new MatrixCursor(cols);
	    for(MediaInfo mi : videoList)
	    	ret.addRow(mi.getRow(id++));
	    
	    return ret;
	}
	
	@Override
	public CharSequence convertToString(Cursor cursor) {
        // The text form of a row is its title.
        return cursor.getString(cursor.getColumnIndex(TITLE));
    }
	
}
