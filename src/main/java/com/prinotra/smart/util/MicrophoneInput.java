/*
 * Records 16-bit mono audio on a background thread and passes blocks of about a tenth of a second
 * to the listener. The volatile flag ends the read loop, so rate and source must be set before
 * start.
 */
package com.prinotra.smart.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone (mono, 16-bit) on its own thread and hands each block of samples to the
 * listener.
 */
public class MicrophoneInput implements Runnable {

	private final MicrophoneInputListener mListener;
	private int mSampleRate = 8000;
	private int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	private Thread mThread;
	private volatile boolean mRunning = false;

	public MicrophoneInput(MicrophoneInputListener listener) {
		mListener = listener;
	}

	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	public void setAudioSource(int audioSource) {
		mAudioSource = audioSource;
	}

	public synchronized void start() {
		if (mRunning)
			return;
		mRunning = true;
		mThread = new Thread(this);
		mThread.start();
	}

	public synchronized void stop() {
		mRunning = false;
		if (mThread != null) {
			try {
				// Waits at most one second for a read in progress to return and the loop to see
				// the cleared flag.
				mThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void run() {
		// At the default 8000 Hz a frame is 800 samples, 100 ms, and the buffer holds at least
		// 1600 bytes, two per sample.
		int frameSize = mSampleRate / 10;
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSize * 2);
		AudioRecord recorder = null;
		try {
			recorder = new AudioRecord(mAudioSource, mSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recorder.startRecording();
			short[] frame = new short[frameSize];
			while (mRunning) {
				int n = recorder.read(frame, 0, frameSize);
				// A full frame passes the same array every time, so a listener that keeps samples
				// must copy them; a short read gets a trimmed copy.
				if (n > 0)
					mListener.processAudioFrame(n == frameSize ? frame : java.util.Arrays.copyOf(frame, n));
				else
					Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleared here too, so after a failed open or read isRunning is false and start can
			// launch a new thread.
			mRunning = false;
			if (recorder != null) {
				try {
					recorder.stop();
				} catch (Exception ignore) {
				}
				recorder.release();
			}
		}
	}
}
