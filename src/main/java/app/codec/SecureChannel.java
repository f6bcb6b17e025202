package app.codec;

/**
 * Adds frame, tag and block operations to Transport; each may throw FrameException.
 */
public interface SecureChannel extends Transport {

    void writeFrame(byte[] param1, short param2, short param3) throws FrameException;

    short writeTag(byte[] param1, short param2) throws FrameException;

    short readTag(byte[] param1, short param2) throws FrameException;

    void writeBlock(byte[] param1, short param2, short param3) throws FrameException;
}
