package org.taltalix.ro.meridian;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ImageModeSelectionActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The row position follows this order: 0 gallery, 1 folder list, 2 image list.
		ArrayList<String> modes = new ArrayList<String>();

		modes.add(this.getString(R.string.gallery));
		modes.add(this.getString(R.string.folder_list));
		modes.add(this.getString(R.string.image_list));

		ArrayAdapter<String> adp = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.list_row, modes);
		setListAdapter(adp);
	}

}
