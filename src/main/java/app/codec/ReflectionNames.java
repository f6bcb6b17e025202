package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class ReflectionNames {
    private ReflectionNames() {
    }

    public static String decodeChars(String p, char a, char b) { return StringDecoder.token(p, 'o', a, b); }
    public static String decodeClassName(String p, char a, char b, char c) { return StringDecoder.token(p, 'p', a, b, c); }
    public static String decodeMethodName(String p, char a, char b) { return StringDecoder.token(p, 'q', a, b); }
    public static String decodeTriple(String p, char a, char b, char c) { return StringDecoder.token(p, 'r', a, b, c); }
}
