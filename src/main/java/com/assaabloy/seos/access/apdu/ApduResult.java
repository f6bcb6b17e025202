/*
 * Wraps a response APDU whose last two bytes are the status word SW1 SW2; the constructor rejects
 * anything shorter. Bytes are copied on the way in and out, so holders cannot change one another's
 * view. getData, statusCode and status all slice the same array, and an unlisted code maps to
 * UNKNOWN through StatusWord.fromCode. The static helpers join data with a status word and convert
 * between bytes and hex text.
 */
package com.assaabloy.seos.access.apdu;

import java.util.Arrays;

/**
 * A response APDU: response data followed by the two status word bytes.
 */
public class ApduResult {
    /**
     * Always at least two bytes long: the data first, then SW1 and SW2.
     */
    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            throw new IllegalArgumentException("response APDU shorter than 2 bytes");
        }
        this.bytes = bytes.clone();
    }

    public ApduResult(byte[] data, StatusWord status) {
        // Null data is joined as empty, so (null, NO_ERROR) holds just 90 00.
        this(concat(data, status.toBytes()));
    }

    public byte[] getData() {
        // For 01 02 90 00 this gives 01 02; a bare status word gives an empty array.
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    /** The raw SW1 SW2 value. */
    public int statusCode() {
        // Masking with 0xFF stops sign extension, so 6A 82 reads as 0x6A82 and not a negative int.
        return ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
    }

    public StatusWord status() {
        return StatusWord.fromCode(statusCode());
    }

    public boolean isValidStatus() {
        // Compares the raw code, so any unlisted code counts as invalid.
        return statusCode() == StatusWord.NO_ERROR.getCode();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toHexString() {
        return toHex(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] a2 = a == null ? new byte[0] : a;
        // copyOf pads with zeros, which arraycopy then overwrites with b.
        byte[] out = Arrays.copyOf(a2, a2.length + b.length);
        System.arraycopy(b, 0, out, a2.length, b.length);
        return out;
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // High nibble first; forDigit yields lowercase, which is upper-cased before returning.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    static byte[] fromHex(String hex) {
        // Whitespace is stripped before the length check, so "90 00" parses as two bytes.
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // digit returns -1 for a non-hex character, which the next check rejects.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
