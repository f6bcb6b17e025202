/*
 * Static helper that turns a short into bytes.
 */
package com.assaabloy.seos.access.internal.util;

public final class ByteUtils {
    private ByteUtils() {
    }

    /** Big-endian: high byte first. */
    public static byte[] shortToByteArray(short value) {
        // 0x1234 gives 12 34.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }
}
