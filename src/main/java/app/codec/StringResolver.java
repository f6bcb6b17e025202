package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class StringResolver {
    private StringResolver() {
    }

    public static String decodeChars(String p, char a, char b) { return StringDecoder.token(p, 'i', a, b); }
    public static String decodeTriple(String p, char a, char b, char c) { return StringDecoder.token(p, 'j', a, b, c); }
}
