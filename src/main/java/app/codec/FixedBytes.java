/*
 * Holds its own copy of a 5- to 16-byte value taken from a caller's array, and compares or copies
 * it against other byte ranges.
 */
package app.codec;

public class FixedBytes {

    public FixedBytes(byte[] src, short off, byte len) throws SystemStatusException, NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        // A length outside 5..16, such as 4 or 17, throws status 1 before any array is allocated.
        if (len < 5 || len > 16) {
            SystemStatusException.throwStatus((short) 1);
        }
        data = new byte[len];
        ByteUtils.moveBytesChecked(src, off, data, (short) 0, (short) len);
    }

    public final byte copyTo(byte[] dest, short offset) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        ByteUtils.moveBytesChecked(data, (short) 0, dest, offset, (short) data.length);
        return (byte) data.length;
    }

    @Override
    public final boolean equals(Object obj) throws SecurityException {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof FixedBytes)) {
            return false;
        }
        // Lengths must match before contents are compared, so a shorter value that is a prefix is
        // not equal.
        if (((FixedBytes) obj).data.length != data.length) {
            return false;
        }
        if (ByteUtils.compareBytes(((FixedBytes) obj).data, (short) 0, data, (short) 0, (short) data.length) == 0) {
            return true;
        }
        return false;
    }

    public final boolean matches(byte[] arr, short offset, byte len) throws ArrayIndexOutOfBoundsException, SecurityException {
        // Unlike hasPrefix, a range only matches when its length equals the stored length exactly.
        if (len == data.length) {
            if (ByteUtils.compareBytes(arr, offset, data, (short) 0, (short) len) == 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasPrefix(byte[] arr, short offset, byte len) throws ArrayIndexOutOfBoundsException, SecurityException {
        // Returns true when the given range equals the first len bytes; a range longer than the
        // stored value is rejected.
        if (len > data.length) {
            return false;
        }

        if (ByteUtils.compareBytes(arr, offset, data, (short) 0, (short) len) == 0) {
            return true;
        }
        return false;
    }

    public final boolean sameHeader(FixedBytes header) throws SecurityException {
        if (header == null) {
            return false;
        }
        // Only the first 5 bytes are compared, which every instance has because of the
        // constructor's minimum length.
        if (ByteUtils.compareBytes(data, (short) 0, header.data, (short) 0, (short) 5) == 0) {
            return true;
        }
        return false;
    }

    public final byte copyRange(short offset, byte[] dest, short destOffset, byte len) throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
        short count = (short) len;
        // A len of 0 means copy to the end, so with 16 stored bytes and offset 3 it copies 13 and
        // returns 13.
        if (len == 0) {
            count = (short) (data.length - offset);
        }

        ByteUtils.moveBytesChecked(data, offset, dest, destOffset, count);
        return (byte) count;
    }

    public byte[] data;

}
