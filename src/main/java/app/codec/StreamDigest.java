/*
 * Combines the KeyParameters and PublicKeyHandle roles with a streaming update and a doFinal that
 * writes output at an offset and returns a short.
 */
package app.codec;

public interface StreamDigest extends KeyParameters, PublicKeyHandle {
    void update(byte[] data, short offset, short length) throws CryptoStatusException;

    short doFinal(byte[] output, short outputOffset) throws CryptoStatusException;
}
