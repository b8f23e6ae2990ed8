/*
 * Sets the video media type on the parent list activity before its onCreate runs.
 */
package com.prinotra.smart;

import android.os.Bundle;

public class VideoActivity extends MediaListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setMediaType(MEDIA_TYPE_VIDEO);
        super.onCreate(savedInstanceState);
    }
}
