package app.codec;

/**
 * Base of the keys KeyBuilder builds: the key type and size in bits, and the integer parts the
 * key is made of (a key is initialised once every part is set).
 */
public abstract class KeyBase implements KeyHandle {
    public byte type;
    public short keySize;
    protected IntegerBuffer[] parts = new IntegerBuffer[0];

    protected KeyBase() {
    }

    protected KeyBase(byte type, short keySize, int partCount) {
        this.type = type;
        this.keySize = keySize;
        this.parts = new IntegerBuffer[partCount];
    }

    protected final void setPart(int index, byte[] source, short offset, short length) {
        parts[index] = new IntegerBuffer(source, offset, length);
    }

    protected final java.math.BigInteger getPart(int index) {
        if (parts[index] == null) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        return parts[index].toBigInteger();
    }

    @Override
    public boolean isInitialized() {
        for (IntegerBuffer part : parts) {
            if (part == null || !part.isInitialized()) {
                return false;
            }
        }
        return parts.length > 0;
    }

    @Override
    public void reset() {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                parts[i].clear();
            }
            parts[i] = null;
        }
    }
}
