/*
 * Transport that adds framed writes, tag reads and tag writes, and block writes, each over a byte
 * buffer with short offsets.
 */
package app.codec;

public interface SecureChannel extends Transport {

    void writeFrame(byte[] buffer, short offset, short length) throws FrameException;

    /**
     * Writes a tag at the offset and returns a short result.
     */
    short writeTag(byte[] buffer, short offset) throws FrameException;

    short readTag(byte[] buffer, short offset) throws FrameException;

    void writeBlock(byte[] buffer, short offset, short length) throws FrameException;
}
