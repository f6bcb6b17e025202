/*
 * Holds a big-endian unsigned integer as a byte array sized to the last update, and converts it to
 * and from BigInteger through BouncyCastle's BigIntegers. The BigInteger and byte-array
 * constructors fill the array at once. The other two wait for setBytes, setFromBigInteger or
 * update. Until then, or after clear, toBigInteger, toByteArray and copyTo throw
 * CryptoStatusException with status 2. The mode decides whether update gets its array from
 * BufferFactory or from plain new.
 */
package app.codec;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public final class IntegerBuffer {
    private byte[] buffer;
    private boolean initialized;
    /**
     * Modes 1 and 2 both request BufferFactory type 2. Any other mode, including the 0 left by the
     * data constructors, uses a plain array.
     */
    private byte mode;

    public IntegerBuffer() {
        this((byte) 0);
    }

    public IntegerBuffer(byte mode) {
        this.initialized = false;
        this.mode = mode;
    }

    public IntegerBuffer(BigInteger value) {
        // toByteArray gives two's complement, so 255 becomes 00 FF. toBigInteger reads that back
        // as unsigned and gets 255 again.
        this(value.toByteArray(), (short) 0, (short) value.toByteArray().length);
    }

    public IntegerBuffer(byte[] source, short offset, short length) {
        this.update(source, offset, length);
    }

    public final void setFromBigInteger(BigInteger value) {
        // Left-pads the value to 32 bytes, so 1 becomes 31 zero bytes followed by 01. BigIntegers
        // rejects a value that needs more than 32 bytes.
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        this.setBytes(bytes);
    }

    public final void setBytes(byte[] source) {
        this.update(source, (short) 0, (short) source.length);
    }

    public final void update(byte[] source, short offset, short length) {
        // The array is sized to the update; an update of another length gets a new array, so no
        // earlier bytes are left past length.
        if (this.buffer == null || this.buffer.length != length) {
            switch (this.mode) {
                case 1:
                    this.buffer = BufferFactory.allocate(length, (byte) 2);
                    break;
                case 2:
                    this.buffer = BufferFactory.allocate(length, (byte) 2);
                    break;
                default:
                    this.buffer = new byte[length];
            }
        }

        ByteUtils.moveBytesChecked(source, offset, this.buffer, (short) 0, length);
        this.initialized = true;
    }

    public final BigInteger toBigInteger() {
        if (!this.initialized) {
            CryptoStatusException.throwStatus3((short) 2);
        }

        return BigIntegers.fromUnsignedByteArray(this.buffer);
    }

    public final byte[] toByteArray(byte mode) {
        if (!this.initialized) {
            CryptoStatusException.throwStatus3((short) 2);
        }

        // The copy comes from BufferFactory with the caller's mode and has the same length as the
        // held array.
        byte[] target = BufferFactory.allocate((short) this.buffer.length, mode);
        this.copyTo(target, (short) 0);
        return target;
    }

    public final short copyTo(byte[] target, short offset) {
        if (!this.initialized) {
            CryptoStatusException.throwStatus3((short) 2);
        }

        // For a 32-byte value, offset 10 in a 40-byte target leaves only 30 bytes, so status 1 is
        // thrown.
        if (target.length - offset < this.buffer.length) {
            CryptoStatusException.throwStatus3((short) 1);
        }

        ByteUtils.moveBytesChecked(this.buffer, (short) 0, target, offset, (short) this.buffer.length);
        return (short) this.buffer.length;
    }

    /**
     * The array is zeroed but kept, so the next update of the same length reuses it.
     */
    public final void clear() {
        if (this.buffer != null) {
            ByteUtils.fillBytes(this.buffer, (short) 0, (short) this.buffer.length, (byte) 0);
        }

        this.initialized = false;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }
}
