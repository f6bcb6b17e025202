package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class NameDecoder {
    private NameDecoder() {
    }

    public static String decodeName(String p, char a, char b, char c) { return StringDecoder.token(p, 'm', a, b, c); }
    public static String decodeTypeName(String p, char a, char b) { return StringDecoder.token(p, 'n', a, b); }
}
