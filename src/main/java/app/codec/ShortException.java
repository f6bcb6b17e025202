package app.codec;

/*
 * Exception that keeps a 16-bit value in a two-byte buffer.
 */
public class ShortException extends Exception {

    private byte[] buffer;

    public ShortException(short value) {
        buffer = MemoryUtil.makeTransientByteArray((short) 2, (byte) 1);
        ByteUtil.writeShort(buffer, (short) 0, value);
    }

    public short readShort() {
        return ByteUtil.readShort(buffer, (short) 0);
    }

    public void writeShort(short value) {
        ByteUtil.fillBytes(buffer, (short) 0, (short) 1, (byte) (value >>> 8));
        ByteUtil.fillBytes(buffer, (short) 1, (short) 1, (byte) value);
    }

    public static void throwShort(short value) throws ShortException {
        throw new ShortException(value);
    }
}
