/*
 * Passes hex-to-bytes and bytes-to-hex conversions on, unchanged, to the common tools HexUtils of
 * the same name.
 */
package com.assaabloy.seos.access.internal.util;

public final class HexUtils {
    private HexUtils() {
    }

    public static byte[] toBytes(String hex) {
        return com.assaabloy.mobilekeys.common.tools.HexUtils.toBytes(hex);
    }

    public static String toHex(byte[] bytes) {
        return com.assaabloy.mobilekeys.common.tools.HexUtils.toHex(bytes);
    }
}
