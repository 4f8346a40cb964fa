/*
 * Shows a title and a block of text on a screen of its own. launch packs both strings as extras
 * and starts the activity. onCreate reads them back into the window title and into a padded
 * TextView inside a ScrollView.
 */
package org.taltalix.ro.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the "title" extra as its title and the "content" extra as scrolling text.
 */
public class MessageActivity extends Activity {

	public static void launch(Context ctx, String title, String content) {
		Intent i = new Intent(ctx, MessageActivity.class);
		i.putExtra("title", title);
		i.putExtra("content", content);
		// NEW_TASK lets a context other than an Activity start it.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		TextView content = new TextView(this);
		content.setText(getIntent().getStringExtra("content"));
		content.setPadding(8, 8, 8, 8);
		// The ScrollView wraps the TextView so that text longer than the screen can scroll; a
		// ScrollView holds one direct child.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
	}
}
