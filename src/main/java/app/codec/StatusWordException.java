/*
 * Unchecked exception that stores a 16-bit status word as two big-endian bytes and gives it back
 * as a short.
 */
package app.codec;

public class StatusWordException extends RuntimeException {
    private byte[] statusBytes;

    public StatusWordException(short sw) {
        statusBytes = BufferFactory.allocate((short) 2, (byte) 1);
        // The status is stored high byte first, so 0x1234 becomes 0x12 then 0x34.
        ByteUtils.writeShort(statusBytes, (short) 0, sw);
    }

    public short getStatus() {
        return ByteUtils.readShort(statusBytes, (short) 0);
    }

    public void setStatus(short sw) {
        // Writes the high and low bytes one at a time, giving the same layout as the constructor.
        ByteUtils.fillBytes(statusBytes, (short) 0, (short) 1, (byte) (sw >>> 8));
        ByteUtils.fillBytes(statusBytes, (short) 1, (short) 1, (byte) sw);
    }

    public static void throwStatus(short statusValue) throws StatusWordException {
        throw new StatusWordException(statusValue);
    }
}
