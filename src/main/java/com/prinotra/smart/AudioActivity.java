package com.prinotra.smart;

import android.os.Bundle;

public class AudioActivity extends MediaListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The media type is set ahead of super.onCreate.
        super.setMediaType(MEDIA_TYPE_AUDIO);
        super.onCreate(savedInstanceState);
    }
}
