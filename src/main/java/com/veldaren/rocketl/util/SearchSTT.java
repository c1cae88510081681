/*
 * Wraps Android speech recognition for a fragment or an activity, held by weak references. start
 * first launches the system recognizer activity with startActivityForResult and request code 122,
 * so that result arrives in the host's onActivityResult, not in this class. Only if that launch
 * throws, and the host is a fragment, does it fall back to the in-process SpeechRecognizer. The
 * fallback asks for RECORD_AUDIO with request code 227 when it is missing, or otherwise starts
 * listening. In the fallback, the listener reports failure, volume and the first match to
 * OnSSTResultListener.
 */
package com.veldaren.rocketl.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchSTT {
    private static final String TAG = "ContentValues";

    /**
     * Each constructor sets exactly one of the two references. Because they are weak, this helper
     * does not keep its host alive, and once a reference is cleared start does nothing.
     */
    private WeakReference<Fragment> fragmentRef;
    private WeakReference<Activity> activityRef;
    private final SpeechRecognizer recognizer;
    private final Intent recognizerIntent;

    public SearchSTT(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
        // fragment.getActivity() must be non-null when this runs. The listener field initializer
        // has already run at this point, so setRecognitionListener receives a non-null listener.
        recognizer = SpeechRecognizer.createSpeechRecognizer(fragment.getActivity());

        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.xdev.messenger.plus");

        recognizer.setRecognitionListener(listener);
    }

    public SearchSTT(Activity activity) {
        activityRef = new WeakReference<>(activity);

        // Builds the same recognizer intent as the fragment constructor, so a change to the intent
        // extras must be made in both places.
        recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.xdev.messenger.plus");

        recognizer.setRecognitionListener(listener);
    }

    public void setResultListener(OnSSTResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void start() {
        try {
            if (fragmentRef != null && !fragmentRef.isEnqueued() && fragmentRef.get() != null) {
                Fragment fragment = fragmentRef.get();
                fragment.startActivityForResult( recognizerIntent, 122 );
            } else if (activityRef != null && !activityRef.isEnqueued() && activityRef.get() != null) {
                Activity activity = activityRef.get();
                activity.startActivityForResult(recognizerIntent, 122);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The fallback covers only the fragment case; for an activity host, an exception is
            // printed and nothing else happens.
            if (fragmentRef != null && !fragmentRef.isEnqueued() && fragmentRef.get() != null) {
                Fragment fragment = fragmentRef.get();
                if (fragment.getActivity() != null) {
                    if (ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale should be shown, nothing is requested and listening
                        // does not start, so the call ends with no callback.
                        if (!FragmentCompat.shouldShowRequestPermissionRationale(fragment, Manifest.permission.RECORD_AUDIO)) {
                            FragmentCompat.requestPermissions(fragment,
                                    new String[]{Manifest.permission.RECORD_AUDIO},
                                    227);
                        }
                    } else {
                        recognizer.startListening(recognizerIntent);
                    }
                }
            }
        }
    }

    public void stop() {
        // cancel affects only a session started with startListening; a recognizer activity
        // launched through startActivityForResult keeps running.
        recognizer.cancel();
    }

    /**
     * Optional and may stay null; every callback checks for null before using it.
     */
    OnSSTResultListener resultListener;

    public interface OnSSTResultListener {
        void onFailure();
        void onVolumeChanged(double rmsdB);
        void onSuccess(String result);
    }

    RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "Ready for speech");
        }

        /**
         *  ERROR_AUDIO                         = 3;
         *  ERROR_CLIENT                        = 5;
         *  ERROR_INSUFFICIENT_PERMISSIONS      = 9;
         *  ERROR_NETWORK                       = 2;
         *  ERROR_NETWORK_TIMEOUT               = 1;
         *  ERROR_NO_MATCH                      = 7;
         *  ERROR_RECOGNIZER_BUSY               = 8;
         *  ERROR_SERVER                        = 4;
         *  ERROR_SPEECH_TIMEOUT                = 6;
         */
        public void onError(int error) {
            // The message is only logged. The result listener gets onFailure for every code, and
            // any code not listed keeps "Not recognised".
            String errorMessage = "Not recognised";
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    errorMessage = "Network timeout";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    errorMessage = "Network error";
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    errorMessage = "Audio recording error";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    errorMessage = "error from server";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    errorMessage = "Client side error";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    errorMessage = "No speech input";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    errorMessage = "No match";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    errorMessage = "RecognitionService busy";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    errorMessage = "Insufficient permissions";
                    break;
            }

            if (resultListener != null)
                resultListener.onFailure();

            Log.d(TAG, "Error listening for speech: " + errorMessage );
        }

        public void onBeginningOfSpeech() {
            Log.d(TAG, "Speech starting");
        }

        public void onBufferReceived(byte[] buffer) {
        }

        public void onEndOfSpeech() {

        }

        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Converts the reported level into 10 times a power of ten: rmsdB 0 gives 10, 10 gives
            // 100, and -10 gives 1.
            double decibel = 10 * Math.pow(10, (rmsdB/10.0));

            Log.d(TAG, "Rms level db: " + decibel );

            if (resultListener != null)
                resultListener.onVolumeChanged(decibel);
        }

        @Override
        public void onResults(Bundle results) {
            // A null list goes to onFailure. Otherwise every match is logged, but only the first
            // one is passed to onSuccess.
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data == null) {
                Log.e(TAG, "No voice results");

                if (resultListener != null)
                    resultListener.onFailure();
            } else {
                Log.d(TAG, "Printing matches: ");
                for (String match : data) {
                    Log.d(TAG, match);
                }

                if (resultListener != null)
                    resultListener.onSuccess(data.get(0));
            }
        }
    };

}
