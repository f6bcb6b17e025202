package app.codec;

/**
 * Exception carrying a status word.
 */
public class StatusException extends StatusWordException {
    
    public static final short STATUS_1 = 1;
    public static final short STATUS_2 = 2;
    public static final short STATUS_3 = 3;
    public static final short STATUS_4 = 4;
    public static final short STATUS_5 = 5;

    /**
     * Creates a new StatusException
     *
     * @param statusWord The status word to use for this exception.
     */
    public StatusException(short statusWord) {
	super(statusWord);
    }

    public static void throwStatus(short statusWord) {
	throw new StatusException(statusWord);
    }
}
