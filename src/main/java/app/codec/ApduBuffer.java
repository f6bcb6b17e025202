/*
 * Declares what an implementing Segment offers on numbered pages of bytes: copying, writing,
 * reading and comparing ranges between pages and caller buffers, single byte and short access,
 * page bookkeeping, encryption and decryption of page ranges, TLV header reading and writing, and
 * setup. It holds no behaviour of its own, so every offset, length and return convention is set by
 * the implementing class. All indices, offsets and lengths are shorts, so each range is limited to
 * what a short can hold.
 */
package app.codec;

/** The page store a file-system applet shares: pages of bytes, their ciphers and TLV helpers. */
public interface ApduBuffer extends Segment {
    short getVersion();

    short getPageCount();

    short copyRange(short idx, short srcOff, short dstOff, short len);

    short writeRange(byte[] source, short offset, short index, short srcOff, short len);

    short readInto(short idx, short slot, byte[] buffer, short destOff, short len);

    short copyBetweenPages(short a, short offsetA, short b, short offsetB, short len);

    byte compareWithPage(byte[] buffer, short start, short slot, short offset, short len);

    byte compareWithinPage(short idx, short offset, short srcOff, short len);

    byte compareBetweenPages(short a, short offsetA, short b, short offsetB, short len);

    byte getByteAt(short idx, short offset);

    short getShortAt(short idx, short offset);

    short setByteAt(short idx, short offset, byte value);

    short setShortAt(short idx, short offset, short value);

    short getNextIndex();

    short getFreePageIndex();

    void swapPages(short a, short b);

    void removePage(short number);

    short decryptBlock(short slot, short off, byte[] buffer, short outOff, short len);

    void encryptInPlace(short slot, short off, short len);

    void encryptTail(short index, short off, short len, byte[] buffer, short outOff);

    void initSession(byte[] key, short id);

    /**
     * The reflection exceptions are declared as checked exceptions, so every caller must catch or
     * rethrow them.
     */
    byte readSessionByte(byte[] buf, short id) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException;

    short readHeaderLength(short slot, short off);

    short getEncodedLength(short slot, short off);

    short readTagNumber(short slot, short offset);

    short getPageHash(short slot, short off);

    short writeHeader(short idx, short offset, short srcOff, short len);

    short writeElement(byte[] buffer, short pos, short off, short len);

    void flush();

    void init(short page, short leftOffset, short rightStart, short extraData, short targetLength, short checkCount);
}
