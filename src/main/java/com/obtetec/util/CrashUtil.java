package com.obtetec.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records handled exceptions to Firebase Crashlytics, optionally with context given as key/value
 * pairs (e.g. "url", url, "response", body).
 */
public class CrashUtil {

    /**
     * Prints the stack trace and records the exception. Each pair of keyValues is set as a
     * Crashlytics custom key before recording; an unpaired last key is set with an empty value.
     */
    public static void logException(Throwable e, String... keyValues) {
        e.printStackTrace();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        for (int i = 0; i < keyValues.length; i += 2) {
            String value = i + 1 < keyValues.length ? keyValues[i + 1] : "";
            crashlytics.setCustomKey(keyValues[i], value == null ? "null" : value);
        }
        crashlytics.recordException(e);
    }
}
