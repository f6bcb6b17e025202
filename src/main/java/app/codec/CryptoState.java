package app.codec;

/**
 * Read-only view of key and algorithm settings plus a data array and its offset.
 */
public interface CryptoState {
    int getMaxLength();

    byte getKeyType();

    byte getKeyIndex();

    byte getAlgorithm();

    byte getFlags();

    byte[] getData();

    short getOffset();
}
