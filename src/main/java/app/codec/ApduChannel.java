/*
 * Declares the operations of a byte channel for APDU-style exchanges: it sets a header and an
 * expected length, moves bytes in and out of caller buffers, reads big-endian fields at offsets,
 * and sets or reads status words.
 */
package app.codec;

public interface ApduChannel {
    /**
     * Each buffer method takes an array, a start offset and a byte count, all as shorts.
     */
    void sendBytes(byte[] data, short offset, short length) throws ApduException;

    void setExpectedLength(short length) throws ApduException;

    void setHeader(short cla, short ins, short p1) throws ApduException;

    void receiveBytes(byte[] buffer, short offset, short length) throws ApduException;

    void readBytes(byte[] buffer, short offset, short length) throws ApduException;

    void writeBuffer(byte[] buffer, short offset, short length) throws ApduException;

    void readBuffer(byte[] buffer, short offset, short length) throws ApduException;

    void setStatusWord(short sw);

    /**
     * The read methods take a buffer and an offset and return the value as a short.
     */
    short readShort(byte[] buffer, short offset) throws ApduException;

    short readLength(byte[] buffer, short offset) throws ApduException;

    short readTag(byte[] buffer, short offset) throws ApduException;

    short readStatus(byte[] buffer, short offset) throws ApduException;

    short readCount(byte[] buffer, short offset) throws ApduException;

    short readResponseCode() throws ApduException;
}
