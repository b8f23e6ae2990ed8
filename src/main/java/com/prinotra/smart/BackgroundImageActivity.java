package com.prinotra.smart;

import android.os.Bundle;

public class BackgroundImageActivity extends MediaListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the base class has the type while it builds.
		super.setMediaType(MediaListActivity.MEDIA_TYPE_BG_IMAGE);
		super.onCreate(savedInstanceState);
	}
}
