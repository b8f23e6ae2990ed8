/*
 * Collects recording options in a fluent builder and hands them to AudioRecorderActivity as intent
 * extras. with creates the builder, and each setter stores one value and returns the same
 * instance, so calls can be chained. record packs every field under the EXTRA_ keys and starts the
 * activity for a result under requestCode. The keys are package-private so the activity reads back
 * the same names; renaming one side without the other loses that option.
 */
package com.prinotra.audioRecorder;

import android.app.Activity;
import android.content.Intent;

import com.prinotra.audioRecorder.model.AudioChannel;
import com.prinotra.audioRecorder.model.AudioSampleRate;
import com.prinotra.audioRecorder.model.AudioSource;

/**
 * Opens AudioRecorderActivity for a result: it records into the WAV file at the given path.
 */
public class AndroidAudioRecorder {

    /**
     * Keys shared with AudioRecorderActivity, which reads each one with the matching getter;
     * source, channel and sample rate travel as Serializable enums.
     */
    static final String EXTRA_FILE_PATH = "filePath";
    static final String EXTRA_COLOR = "color";
    static final String EXTRA_SOURCE = "source";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_SAMPLE_RATE = "sampleRate";
    static final String EXTRA_AUTO_START = "autoStart";
    static final String EXTRA_KEEP_DISPLAY_ON = "keepDisplayOn";
    static final String EXTRA_PREVIEW_UI = "previewUi";

    private final Activity activity;
    private String filePath;
    private int color;
    /**
     * Stays 0 when setRequestCode is never called; onActivityResult of the calling activity sees
     * whatever value is stored here.
     */
    private int requestCode;
    /**
     * Defaults used when the matching setter is not called; each of these enums has only this one
     * constant.
     */
    private AudioSource source = AudioSource.MIC;
    private AudioChannel channel = AudioChannel.STEREO;
    private AudioSampleRate sampleRate = AudioSampleRate.HZ_48000;
    /**
     * All three flags default to false, which is also the fallback the activity uses when reading
     * them.
     */
    private boolean autoStart;
    private boolean keepDisplayOn;
    private boolean previewUi;

    private AndroidAudioRecorder(Activity activity) {
        this.activity = activity;
    }

    public static AndroidAudioRecorder with(Activity activity) {
        return new AndroidAudioRecorder(activity);
    }

    public AndroidAudioRecorder setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public AndroidAudioRecorder setColor(int color) {
        this.color = color;
        return this;
    }

    public AndroidAudioRecorder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public AndroidAudioRecorder setSource(AudioSource source) {
        this.source = source;
        return this;
    }

    public AndroidAudioRecorder setChannel(AudioChannel channel) {
        this.channel = channel;
        return this;
    }

    public AndroidAudioRecorder setSampleRate(AudioSampleRate sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public AndroidAudioRecorder setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public AndroidAudioRecorder setKeepDisplayOn(boolean keepDisplayOn) {
        this.keepDisplayOn = keepDisplayOn;
        return this;
    }

    /** Shows a play button for the file the recorder opens with. */
    public AndroidAudioRecorder setPreviewUi(boolean previewUi) {
        this.previewUi = previewUi;
        return this;
    }

    /**
     * Reads the fields at call time, so setters called after record do not affect the launched
     * activity. filePath is sent unchecked and the activity builds a File from it in onCreate, so
     * it must be set first.
     */
    public void record() {
        Intent intent = new Intent(activity, AudioRecorderActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_COLOR, color);
        intent.putExtra(EXTRA_SOURCE, source);
        intent.putExtra(EXTRA_CHANNEL, channel);
        intent.putExtra(EXTRA_SAMPLE_RATE, sampleRate);
        intent.putExtra(EXTRA_AUTO_START, autoStart);
        intent.putExtra(EXTRA_KEEP_DISPLAY_ON, keepDisplayOn);
        intent.putExtra(EXTRA_PREVIEW_UI, previewUi);
        // The result arrives in the caller's onActivityResult under requestCode; the recorder sets
        // RESULT_OK with extra "path" only when the file exists.
        activity.startActivityForResult(intent, requestCode);
    }
}
