package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class TextDecoder {
    private TextDecoder() {
    }

    public static String decode(String p, char a, char b, char c) { return StringDecoder.token(p, 'k', a, b, c); }
    public static String decodeShort(String p, char a, char b) { return StringDecoder.token(p, 'l', a, b); }
}
