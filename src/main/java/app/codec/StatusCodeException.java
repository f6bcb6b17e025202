/*
 * Carries a short status word through StatusWordException. throwCode always throws a new instance
 * with the given code, so a call to it never returns normally.
 */
package app.codec;

public class StatusCodeException extends StatusWordException {

    public static final short CODE_ONE = 1;
    public static final short CODE_TWO = 2;
    public static final short CODE_THREE = 3;
    public static final short CODE_FOUR = 4;

    public StatusCodeException(short statusWord) {
        super(statusWord);
    }

    public static void throwCode(short code) throws StatusCodeException {
        throw new StatusCodeException(code);
    }

}
