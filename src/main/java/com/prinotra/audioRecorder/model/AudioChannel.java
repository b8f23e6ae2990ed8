/*
 * Pairs an Android input-channel mask with its channel count: the mask configures AudioRecord and
 * the count goes into the WAV header.
 */
package com.prinotra.audioRecorder.model;

import android.media.AudioFormat;

public enum AudioChannel {
    STEREO(AudioFormat.CHANNEL_IN_STEREO, 2);

    private final int channel;
    private final int count;

    AudioChannel(int channel, int count) {
        this.channel = channel;
        this.count = count;
    }

    public int getChannel() {
        return channel;
    }

    public int getCount() {
        return count;
    }
}
