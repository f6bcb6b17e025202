/*
 * Carries a 16-bit value in a two-byte buffer, written when the exception is built and later read
 * back or replaced.
 */
package app.codec;

/*
 * Exception that keeps a 16-bit value in a two-byte buffer.
 */
public class ShortException extends Exception {

    private byte[] buffer;

    public ShortException(short value) {
        buffer = BufferFactory.allocate((short) 2, (byte) 1);
        ByteUtils.writeShort(buffer, (short) 0, value);
    }

    public short readShort() {
        return ByteUtils.readShort(buffer, (short) 0);
    }

    public void writeShort(short value) {
        // Stores the high byte at index 0 and the low byte at index 1, so 0x1234 becomes 0x12,
        // 0x34.
        ByteUtils.fillBytes(buffer, (short) 0, (short) 1, (byte) (value >>> 8));
        ByteUtils.fillBytes(buffer, (short) 1, (short) 1, (byte) value);
    }

    public static void throwShort(short value) throws ShortException {
        throw new ShortException(value);
    }
}
