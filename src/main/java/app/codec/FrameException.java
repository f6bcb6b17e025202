package app.codec;

/** Status of a frame (cipher) operation: 1 illegal value, 2 key not initialised, 3 no such algorithm, 4 not initialised, 5 illegal use. */
public class FrameException extends StatusWordException {

    public FrameException(short status) {
        super(status);
    }

    public static void throwStatus3(short status) throws FrameException {
        throw new FrameException(status);
    }
}
