/*
 * Shows the audio rows found at the content URI passed as string extra "uri" in a two-line list,
 * with the title above the display name and rows sorted by title. Tapping a row moves the cursor
 * to that position and returns RESULT_OK with that row's data path, display name and title, keyed
 * by the MediaStore column names. The cursor lives as long as the activity and is closed in
 * onDestroy.
 */
package com.prinotra.smart;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the audio of the media store given by extra "uri" (internal or external) and returns the
 * chosen one's _data, _display_name and title.
 */
public class ActionPickAudioActivity extends AppCompatActivity {

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.play_audio);
		ListView listView = new ListView(this);
		setContentView(listView);

		Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
		// _ID is queried because SimpleCursorAdapter needs an _id column. The click handler reads
		// columns 1 to 3 by index, so the projection order must not change.
		mCursor = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE}, null, null, MediaStore.Audio.Media.TITLE + " ASC");
		listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, mCursor,
				new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME},
				new int[]{android.R.id.text1, android.R.id.text2}, 0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCursor.moveToPosition(position);
				Intent result = new Intent();
				result.putExtra(MediaStore.Audio.Media.DATA, mCursor.getString(1));
				result.putExtra(MediaStore.Audio.Media.DISPLAY_NAME, mCursor.getString(2));
				result.putExtra(MediaStore.Audio.Media.TITLE, mCursor.getString(3));
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null)
			mCursor.close();
		super.onDestroy();
	}
}
