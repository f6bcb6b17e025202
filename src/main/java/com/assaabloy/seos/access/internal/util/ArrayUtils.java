package com.assaabloy.seos.access.internal.util;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A copy of the array, null for null. */
    public static byte[] copy(byte[] source) {
        return source == null ? null : Arrays.copyOf(source, source.length);
    }
}
