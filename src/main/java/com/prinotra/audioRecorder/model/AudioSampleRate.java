/*
 * Holds the sample rate in Hz used both for AudioRecord and for the WAV header.
 */
package com.prinotra.audioRecorder.model;

public enum AudioSampleRate {
    HZ_48000(48000);

    private final int sampleRate;

    AudioSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
