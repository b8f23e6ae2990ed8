/*
 * Builds its screen in code: a label with the file name, a record/stop toggle, an optional play
 * button and a Done button. startRecording sets the volatile mRecording flag and starts a thread
 * running record, which reads PCM from AudioRecord into memory until the flag drops and then
 * writes the WAV. stopRecording clears the flag and joins that thread, so the file is complete
 * before anything checks or plays it. Done and onDestroy both stop recording first, and play
 * releases any earlier player before opening the file again.
 */
package com.prinotra.audioRecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotra.audioRecorder.model.AudioChannel;
import com.prinotra.audioRecorder.model.AudioSampleRate;
import com.prinotra.audioRecorder.model.AudioSource;
import com.prinotra.smart.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into a 16-bit PCM WAV file at the path it was given; Done returns the
 * path as extra "path".
 */
public class AudioRecorderActivity extends Activity {

    private String mFilePath;
    private AudioSource mSource;
    private AudioChannel mChannel;
    private AudioSampleRate mSampleRate;
    /**
     * Written on the UI thread and polled by the recording thread; volatile makes the clear in
     * stopRecording visible to the loop in record.
     */
    private volatile boolean mRecording = false;
    private Thread mThread;
    private MediaPlayer mPlayer;
    private Button mRecordButton;
    private TextView mStatus;

    /**
     * Maps a pitch or speed value of the control table, -8 to 8 sent as a signed byte, to a player
     * factor: 2 to the power value / 8, so -8 is half and 8 double.
     */
    public static float getValueForMediaplayer(int value) {
        // The byte cast folds the int into -128..127, so 252 becomes -4 and the factor is 2^(-4/8)
        // ≈ 0.707; 4 gives about 1.414 and 0 gives 1.
        return (float) Math.pow(2, ((byte) value) / 8.0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Reads back the options AndroidAudioRecorder packed; the three enums come back as
        // Serializable and are cast to their types.
        mFilePath = intent.getStringExtra(AndroidAudioRecorder.EXTRA_FILE_PATH);
        mSource = (AudioSource) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_SOURCE);
        mChannel = (AudioChannel) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_CHANNEL);
        mSampleRate = (AudioSampleRate) intent.getSerializableExtra(AndroidAudioRecorder.EXTRA_SAMPLE_RATE);
        // The flag is on this activity's window only, so it ends when the activity finishes.
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_KEEP_DISPLAY_ON, false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Black is used only when the intent has no color extra at all; AndroidAudioRecorder
        // always sends one, 0 if setColor was not called.
        layout.setBackgroundColor(intent.getIntExtra(AndroidAudioRecorder.EXTRA_COLOR, Color.BLACK));
        mStatus = new TextView(this);
        mStatus.setTextColor(Color.WHITE);
        mStatus.setText(new File(mFilePath).getName());
        layout.addView(mStatus);
        mRecordButton = new Button(this);
        mRecordButton.setText(R.string.record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles both ways; mRecording picks the direction, and startRecording
                // and stopRecording swap the label.
                if (mRecording)
                    stopRecording();
                else
                    startRecording();
            }
        });
        layout.addView(mRecordButton);
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_PREVIEW_UI, false)) {
            Button play = new Button(this);
            play.setText(R.string.play);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play();
                }
            });
            layout.addView(play);
        }
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joining the recording thread first means the WAV has been written before exists
                // is checked.
                stopRecording();
                // With no file, no result is set and the caller receives RESULT_CANCELED.
                if (new File(mFilePath).exists()) {
                    Intent result = new Intent();
                    result.putExtra("path", mFilePath);
                    setResult(RESULT_OK, result);
                }
                finish();
            }
        });
        layout.addView(done);
        setContentView(layout);

        // Runs after the views are built because startRecording changes mRecordButton's label.
        if (intent.getBooleanExtra(AndroidAudioRecorder.EXTRA_AUTO_START, false))
            startRecording();
    }

    @Override
    protected void onDestroy() {
        // Lets the recording thread finish and write its file before the activity goes; returns at
        // once when nothing is recording.
        stopRecording();
        if (mPlayer != null)
            mPlayer.release();
        super.onDestroy();
    }

    private void play() {
        try {
            // Each press starts over with a fresh player so the latest recording is read; the
            // previous player is released first.
            if (mPlayer != null)
                mPlayer.release();
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(mFilePath);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        // Set before the thread starts so the loop in record sees true on its first check.
        mRecording = true;
        mRecordButton.setText(R.string.stop);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        mThread.start();
    }

    /**
     * The early return lets Done and onDestroy call this unconditionally.
     */
    private void stopRecording() {
        if (!mRecording)
            return;
        mRecording = false;
        try {
            // Waits until record has left its loop, stopped the recorder and written the WAV; if
            // interrupted, the wait ends early and the interrupt status is restored.
            mThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mRecordButton.setText(R.string.record);
    }

    /**
     * Runs on the thread from startRecording; the loop ends within one read after mRecording turns
     * false.
     */
    private void record() {
        int rate = mSampleRate.getSampleRate();
        // At least 4096 bytes; at 48000 Hz stereo 16-bit (48000 × 2 × 2 = 192000 bytes per second)
        // that is about 21 ms of audio.
        int size = Math.max(AudioRecord.getMinBufferSize(rate, mChannel.getChannel(), AudioFormat.ENCODING_PCM_16BIT), 4096);
        AudioRecord recorder = new AudioRecord(mSource.getSource(), rate, mChannel.getChannel(), AudioFormat.ENCODING_PCM_16BIT, size);
        // The whole take stays in memory until stop because the WAV header needs the total data
        // length; one minute at 48000 Hz stereo is about 11.5 MB.
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            recorder.startRecording();
            byte[] buffer = new byte[size];
            while (mRecording) {
                int n = recorder.read(buffer, 0, buffer.length);
                // read returns a byte count or a negative error code; only positive counts are
                // kept.
                if (n > 0)
                    pcm.write(buffer, 0, n);
            }
            recorder.stop();
            // The file is written only after the loop ends, so nothing exists on disk while
            // recording is in progress.
            writeWav(new File(mFilePath), pcm.toByteArray(), rate, mChannel.getCount());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released on every path, including when starting or writing throws.
            recorder.release();
        }
    }

    /**
     * Writes a 44-byte RIFF/WAVE header and then the raw samples, with every number little-endian.
     * For 48000 Hz stereo, byteRate is 48000 × 2 × 2 = 192000 and the block align at offset 32 is
     * 4.
     */
    static void writeWav(File file, byte[] pcm, int sampleRate, int channels) throws IOException {
        int byteRate = sampleRate * channels * 2;
        byte[] header = new byte[44];
        writeString(header, 0, "RIFF");
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // data.
        writeInt(header, 4, 36 + pcm.length);
        writeString(header, 8, "WAVE");
        writeString(header, 12, "fmt ");
        writeInt(header, 16, 16);
        // Single bytes fill the 2-byte little-endian fields at 20, 22, 32 and 34 because their
        // high bytes stay 0 in the zeroed array; format 1 is PCM and 16 is bits per sample.
        header[20] = 1;
        header[22] = (byte) channels;
        writeInt(header, 24, sampleRate);
        writeInt(header, 28, byteRate);
        header[32] = (byte) (channels * 2);
        header[34] = 16;
        writeString(header, 36, "data");
        writeInt(header, 40, pcm.length);
        // Creates any missing folders of the target path before the stream is opened.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        out.write(header);
        out.write(pcm);
        out.close();
    }

    private static void writeString(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++)
            b[at + i] = (byte) s.charAt(i);
    }

    private static void writeInt(byte[] b, int at, int v) {
        // Byte i takes bits 8i to 8i+7, so 36 + 1000 = 1036 = 0x40C is stored as 0C 04 00 00.
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (v >> (8 * i));
    }
}
