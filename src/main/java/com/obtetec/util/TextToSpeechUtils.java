package com.obtetec.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks short Chinese (Taiwan) announcements through the system text-to-speech engine. One
 * engine is kept for the app; text given before it is ready is spoken once it is.
 */
public class TextToSpeechUtils {
    private static TextToSpeech tts;
    private static boolean ready = false;
    private static String pending;
    private static boolean failed = false;

    /**
     * Speaks text, replacing whatever is being spoken. If the engine fails to start, nothing is
     * spoken.
     */
    public static synchronized void play(Context context, String text) {
        if (tts == null) {
            pending = text;
            failed = false;
            TextToSpeech engine = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    synchronized (TextToSpeechUtils.class) {
                        if (status != TextToSpeech.SUCCESS) {
                            // Dropped, so the next play() starts a new engine.
                            failed = true;
                            if (tts != null) tts.shutdown();
                            tts = null;
                            pending = null;
                            return;
                        }
                        tts.setLanguage(Locale.TAIWAN);
                        ready = true;
                        if (pending != null) {
                            speak(pending);
                            pending = null;
                        }
                    }
                }
            });
            if (failed) {
                engine.shutdown();
            } else {
                tts = engine;
            }
        } else if (ready) {
            speak(text);
        } else {
            pending = text;
        }
    }

    private static void speak(String text) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "announcement");
    }
}
