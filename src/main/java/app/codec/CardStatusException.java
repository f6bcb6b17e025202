/*
 * Exception carrying a short status code through the StatusWordException constructor, with small
 * numeric codes and a static helper that throws it.
 */
package app.codec;

public class CardStatusException extends StatusWordException {

    public static final short ERROR_CODE_2 = 2;
    public static final short ERROR_CODE_3 = 3;
    /**
     * The leading zero makes this an octal literal; its value is still 4, as 06 below is 6.
     */
    public static final short ERROR_CODE_4 = 04;
    public static final short ERROR_CODE_5 = 5;
    public static final short ERROR_CODE_6 = 06;

    public static final short ERROR_CODE_1 = 1;

    public CardStatusException(final short code) {
        super(code);
    }

    /**
     * Always throws, so the caller's code after this call does not run.
     */
    public static void throwStatus2(final short code) throws CardStatusException {
        throw new CardStatusException(code);
    }

}
