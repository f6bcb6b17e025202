/*
 * Holds a private copy of an application identifier and compares it by content, so instances work
 * as map keys and as matchers against raw buffers.
 */
package app.codec;

import java.util.Arrays;

/** An application identifier (5 to 16 bytes) cut out of a buffer. */
public final class ApduPayload {
    private final byte[] bytes;

    /**
     * The length is a signed byte, so values of 128 or more arrive negative and fail the check.
     */
    public ApduPayload(byte[] buffer, short offset, byte length) {
        if (length < 5 || length > 16) {
            throw new IllegalArgumentException("AID length " + length);
        }
        this.bytes = Arrays.copyOfRange(buffer, offset, offset + length);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean matches(byte[] buffer, int offset, int length) {
        return length == bytes.length && Arrays.equals(bytes, Arrays.copyOfRange(buffer, offset, offset + length));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApduPayload && Arrays.equals(((ApduPayload) o).bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
