package com.obtetec.net;

import com.obtetec.gdt.GdtCoder;

import java.nio.charset.StandardCharsets;

/**
 * Keyed text coding for values sent to the app's server (e.g. the card number with its expiry,
 * keyed by the member's phone): the text's UTF-8 bytes XOR-ed with the key's UTF-8 bytes
 * (repeating), written as upper-case hex. {@link #Decode} is the inverse, for the receiving side.
 */
public class Coder2 {

    public static String Encode(String key, String text) {
        return GdtCoder.ByteToString(GdtCoder.Decode(text.getBytes(StandardCharsets.UTF_8), key));
    }

    public static String Decode(String key, String hex) {
        return new String(GdtCoder.Decode(GdtCoder.StringToByte(hex), key), StandardCharsets.UTF_8);
    }
}
