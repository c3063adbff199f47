package com.obtetec.gdt;

import java.nio.charset.StandardCharsets;

/**
 * Byte coding for values the app's server sends by SMS (e.g. the call-car password in "tmcCC*&lt;hex&gt;").
 * The text is hex (two digits per byte); the bytes are XOR-ed with the UTF-8 bytes of a key (the
 * phone number), the key repeating over the data. XOR makes {@link #Decode} its own inverse, so the
 * sender builds the text with {@code ByteToString(Decode(plainBytes, key))}.
 */
public class GdtCoder {

    /**
     * Hex text to bytes ("0aFF" gives {0x0a, 0xff}).
     *
     * @throws IllegalArgumentException for an odd length or a non-hex character
     */
    public static byte[] StringToByte(String hex) {
        String s = hex.trim();
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex: " + s);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Bytes to upper-case hex text, the inverse of {@link #StringToByte}.
     */
    public static String ByteToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /**
     * XORs the data with the key's UTF-8 bytes, repeated; a null or empty key leaves a copy of the
     * data unchanged. Returns a new array.
     */
    public static byte[] Decode(byte[] data, String key) {
        byte[] out = data.clone();
        byte[] k = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        if (k.length == 0) return out;
        for (int i = 0; i < out.length; i++) out[i] ^= k[i % k.length];
        return out;
    }

    /**
     * UTF-8 text of data[offset .. offset+length), ending early at the first NUL byte as a C string does.
     */
    public static String CByteToString(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
