package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class StringCodec {
    private StringCodec() {
    }

    public static String decode(String p, char a, char b) { return StringDecoder.token(p, 's', a, b); }
    public static String unpack(String p, char a, char b, char c) { return StringDecoder.token(p, 't', a, b, c); }
}
