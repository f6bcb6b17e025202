/*
 * Declares how a private-key handle takes in data and gives out a result. Each input method takes
 * a byte range given as array, offset and length. Each finishing method writes into an output
 * array at an offset and returns a short. Every method may throw CryptoStatusException.
 */
package app.codec;

public interface HashOperations extends PrivateKeyHandle {

    void updateHash(byte[] msg, short offset, short length) throws CryptoStatusException;

    void feedInput(byte[] buffer, short offset, short length) throws CryptoStatusException;

    void pushBytes(byte[] chunk, short offset, short length) throws CryptoStatusException;

    void writeData(byte[] chunk, short offset, short length) throws CryptoStatusException;

    short finishHash(byte[] outBuff, short outOffset) throws CryptoStatusException;

    short finishMac(byte[] outBuff, short outOffset) throws CryptoStatusException;

    short readDigest(byte[] dst, short dstOffset) throws CryptoStatusException;

    short finishSignature(byte[] buff, short buffOffset) throws CryptoStatusException;

    short extractResult(byte[] dst, short dstOffset) throws CryptoStatusException;

    void appendData(byte[] dataBuff, short dataOffset, short dataLen) throws CryptoStatusException;

}
