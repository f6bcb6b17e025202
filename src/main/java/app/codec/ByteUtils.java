/*
 * Static helpers for byte arrays using short offsets: copying, filling, signed comparison, and
 * packing or unpacking big-endian 16-bit values. The copy, fill and writeShort helpers return the
 * offset just past what they wrote, so calls can be chained.
 */
package app.codec;

public class ByteUtils {

    public static final short moveBytesChecked(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, ApduCheckedException {
        // Does no checking of its own and only forwards to moveBytes.
        return moveBytes(src, srcOffset, dest, destOffset, length);
    }

    // Copies through a temporary buffer, so overlapping ranges are handled; the buffer is wiped afterwards.
    public static final short moveBytes(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {

        // The temporary array is as long as the whole copy, and a negative length fails here
        // before anything is written.
        byte[] temp = new byte[length];

        for (int i = 0, j = srcOffset, limit = i + length; i < limit; i++, j++) {
            temp[i] = src[j];
        }

        for (int i = 0, j = destOffset, limit = i + length; i < limit; i++, j++) {
            dest[j] = temp[i];
            // Each temporary byte is zeroed as soon as it has been copied out.
            temp[i] = 0;
        }

        return (short) (destOffset + length);
    }

    public static final short fillBytes(byte[] buffer, short offset, short length, byte value) throws ArrayIndexOutOfBoundsException, NullPointerException {
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        while (length > 0) {
            buffer[offset++] = value;
            length--;
        }
        // Here length has counted down to zero, so the result is the end offset; filling 3 bytes
        // from offset 4 returns 7.
        return (short) (offset + length);
    }

    public static final byte compareBytes(byte[] left, short leftOffset, byte[] right, short rightOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException {
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        for (short i = 0; i < length; i++) {
            if (left[leftOffset + i] != right[rightOffset + i]) {
                // The comparison is on signed bytes, so 0x80 (-128) ranks below 0x01 and the
                // result is -1.
                return (left[leftOffset + i] >= right[rightOffset + i]) ? (byte) 1 : -1;
            }
        }
        return 0;
    }

    public static final short makeShort(byte high, byte low) {
        // The low byte is masked so its sign does not spread into the high byte; high 0x12 and low
        // 0xFF give 0x12FF, not 0xFFFF.
        return (short) ((((short) high) << 8) + (((short) low) & (short) 0x00FF));
    }

    public static final short readShort(byte[] buffer, short offset) throws ArrayIndexOutOfBoundsException, NullPointerException {
        return (short) ((((short) buffer[offset]) << 8) + (((short) buffer[offset + 1]) & (short) 0x00FF));
    }

    public static final short writeShort(byte[] buffer, short offset, short value) throws ApduCheckedException, ArrayIndexOutOfBoundsException, NullPointerException {
        // Stores the value big-endian: 0x1234 becomes 0x12 then 0x34.
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
        return (short) (offset + 2);
    }
}
