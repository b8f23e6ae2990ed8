package com.prinotra.smart.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.BitSet;

public class Utils {

	/** Makes a list inside a scroll view or dialog as tall as all its rows. */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		setListViewHeightBasedOnChildren(listView, Integer.MAX_VALUE);
	}

	/** As tall as its rows, but no taller than maxRows of them. */
	public static void setListViewHeightBasedOnChildren(ListView listView, int maxRows) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int rows = Math.min(adapter.getCount(), maxRows);
		int height = 0;
		for (int i = 0; i < rows; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(width, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		params.height = height + listView.getDividerHeight() * Math.max(rows - 1, 0);
		listView.setLayoutParams(params);
	}

	/** The set bits of value, bit 0 first. */
	public static BitSet convert(long value) {
		BitSet bits = new BitSet();
		int index = 0;
		while (value != 0L) {
			if (value % 2L != 0)
				bits.set(index);
			++index;
			value = value >>> 1;
		}
		return bits;
	}

	/** Whether the microphone can be opened now, that is no other recorder holds it. */
	public static boolean getMicrophoneAvailable(Context context) {
		AudioRecord recorder = null;
		try {
			int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 1600));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
				return false;
			recorder.startRecording();
			return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
		} catch (Exception e) {
			return false;
		} finally {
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
