package com.prinotra.smart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Listens once with the platform's SpeechRecognizer while it shows, keeps what was heard and
 * dismisses itself.
 */
public class CustomRecognizerDialog extends Dialog implements RecognitionListener {

	private final Activity mActivity;
	private SpeechRecognizer mRecognizer;
	private ArrayList<String> mResultList = new ArrayList<String>();

	public CustomRecognizerDialog(Activity activity) {
		super(activity);
		mActivity = activity;
		TextView text = new TextView(activity);
		text.setText(R.string.speak_now);
		text.setGravity(Gravity.CENTER);
		text.setPadding(60, 60, 60, 60);
		setContentView(text);
	}

	/** What was heard last, best first; empty when nothing was. */
	public ArrayList<String> getResultList() {
		return mResultList;
	}

	@Override
	public void show() {
		super.show();
		mResultList = new ArrayList<String>();
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(mActivity);
		mRecognizer.setRecognitionListener(this);
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mActivity.getPackageName());
		mRecognizer.startListening(intent);
	}

	@Override
	public void dismiss() {
		if (mRecognizer != null) {
			mRecognizer.destroy();
			mRecognizer = null;
		}
		super.dismiss();
	}

	@Override
	public void onResults(Bundle results) {
		ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (list != null)
			mResultList = list;
		dismiss();
	}

	@Override
	public void onError(int error) {
		dismiss();
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
