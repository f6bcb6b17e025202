/*
 * A status exception with a set of named error codes, and a helper that always throws one.
 */
package app.codec;

public class StatusError extends StatusWordException {
    public static final short ERROR_INVALID_STATE = 1;
    public static final short ERROR_INVALID_DATA = 2;
    public static final short ERROR_UNSUPPORTED = 3;
    public static final short ERROR_TIMEOUT = 4;
    /**
     * These higher codes are cast to short, so they keep their 0xAA, 0xAB and 0xAC values as the
     * status.
     */
    public static final short ERROR_AUTH_FAILED = (short) 0xAA;
    public static final short ERROR_LOCKED = (short) 0xAB;
    public static final short ERROR_BAD_LENGTH = (short) 0xAC;

    public StatusError(short sw) {
        super(sw);
    }

    public static void throwError(short statusCode) throws StatusError {
        // Never returns normally, because every call throws.
        throw new StatusError(statusCode);
    }
}
