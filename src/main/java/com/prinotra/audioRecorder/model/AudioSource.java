/*
 * Wraps the MediaRecorder audio-source constant that AudioRecord records from.
 */
package com.prinotra.audioRecorder.model;

import android.media.MediaRecorder;

public enum AudioSource {
    MIC(MediaRecorder.AudioSource.MIC);

    private final int source;

    AudioSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
