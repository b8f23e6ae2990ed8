/*
 * Makes a tapped row speak its text through Android's TextToSpeech instead of opening the preview.
 * onCreate sets the mode so the first add dialog uses the TTS description, then creates the
 * engine. Its asynchronous init selects Korean when the UI language is "ko" and English otherwise,
 * and falls back to US English if that language lacks data or is unsupported. The engine is shut
 * down in onDestroy.
 */
package com.prinotra.smart;

import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechListActivity extends TextListActivity {
    HashMap<String, String> mParams;

    TextToSpeech mTts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setMode(getString(R.string.tts));

        mParams = new HashMap<>();
        // This utterance id goes with every speak call; the completion listener set on init does
        // nothing with it.
        mParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
        mTts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // listener
                    mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {

                        }
                    });

                    // language
                    String language = null;
                    // The locale list is read on Android N and later; older releases read the
                    // single configuration locale.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        language = getApplicationContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
                    } else{
                        language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
                    }
                    Log.i("ROBOTIS", "### language : " + language);
                    int result = TextToSpeech.LANG_MISSING_DATA;
                    if ("ko".equalsIgnoreCase(language)) {
                        result = mTts.setLanguage(Locale.KOREAN);
                    } else {
                        result = mTts.setLanguage(Locale.ENGLISH);
                    }
                    // Both failure codes trigger one retry with Locale.US, and its result is only
                    // logged.
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.i("ROBOTIS", "### result 1 : " + result);
                        result = mTts.setLanguage(Locale.US);
                    }
                    Log.i("ROBOTIS", "### result 2 : " + result);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.tts_not_supported), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stopping first and then using QUEUE_FLUSH means tapping another row cuts off any
                // speech in progress.
                mTts.stop();
                mTts.speak(getList().get(position).text, TextToSpeech.QUEUE_FLUSH, mParams);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the engine before the activity itself is torn down.
        mTts.shutdown();
        super.onDestroy();
    }
}
