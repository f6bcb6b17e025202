package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/** A byte buffer whose writes return the stream, so they chain. */
public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(byte[] values) {
        out.write(values, 0, values.length);
        return this;
    }

    /** A BER length in long form with lengthBytes octets: 0x80 | lengthBytes, then length big-endian. */
    public FluentOutputStream writeLength(int length, int lengthBytes) {
        if (lengthBytes < 1 || lengthBytes > 4 || (lengthBytes < 4 && (length >>> (8 * lengthBytes)) != 0)) {
            throw new IllegalArgumentException("length " + length + " does not fit " + lengthBytes + " bytes");
        }
        out.write(0x80 | lengthBytes);
        for (int i = lengthBytes - 1; i >= 0; i--) {
            out.write(length >>> (8 * i));
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
