package com.obtetec.net;

/**
 * Coding of a value the app sends in its SMS registration text (the device uuid): {@link Coder2}
 * with the fixed key {@link #KEY}. The result is hex, so it never holds the '*' that separates the
 * SMS fields. {@link #Decode} is the inverse, for the receiving side.
 */
public class Coder1 {

    public static final String KEY = "obtetec";

    public static String Encode(String text) {
        return Coder2.Encode(KEY, text);
    }

    public static String Decode(String hex) {
        return Coder2.Decode(KEY, hex);
    }
}
