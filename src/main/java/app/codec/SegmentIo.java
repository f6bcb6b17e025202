/*
 * Reads and writes byte data at three levels, segment, chunk and record, each given by an array
 * and short offset; every call may throw FrameException.
 */
package app.codec;

public interface SegmentIo {

    void writeSegment(byte[] data, short off, short len) throws FrameException;

    void writeChunk(byte[] data, short off, short len) throws FrameException;

    void writeRecord(byte[] data, short off, short len) throws FrameException;

    /**
     * The read methods return a short result computed from the given array and index.
     */
    short readSegment(byte[] block, short index) throws FrameException;

    short readChunk(byte[] block, short index) throws FrameException;

    short readRecord(byte[] data, short off) throws FrameException;

}
