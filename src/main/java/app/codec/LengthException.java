package app.codec;

/** Status of a length or parameter check (1: illegal value). */
public class LengthException extends StatusWordException {

    public LengthException(short status) {
        super(status);
    }

    public static void throwParam(short status) throws LengthException {
        throw new LengthException(status);
    }
}
