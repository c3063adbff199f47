package com.obtetec.net;

import android.util.Log;

/**
 * Debug log helper: every message goes to android.util.Log at debug level under the tag "L".
 */
public class L {

    private static final String TAG = "L";

    /**
     * Logs the text as it is (no formatting, so a '%' in it is harmless).
     */
    public static void msg(String text) {
        Log.d(TAG, String.valueOf(text));
    }

    /**
     * Logs the text followed by the exception and its stack trace.
     */
    public static void msg(String text, Exception ex) {
        Log.d(TAG, String.valueOf(text), ex);
    }

    /**
     * Logs String.format(format, args); a format that does not fit its arguments is logged raw.
     */
    public static void msg(String format, Object... args) {
        String text;
        try {
            text = String.format(format, args);
        } catch (Exception e) {
            text = format;
        }
        Log.d(TAG, String.valueOf(text));
    }
}
