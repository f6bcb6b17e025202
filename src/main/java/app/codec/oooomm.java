package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class oooomm {
    private oooomm() {
    }

    public static String bД0414ДДД04140414(String p, char a, char b, char c) { return StringDecoder.token(p, 't', a, b, c); }
    public static String bДД0414ДД04140414(String p, char a, char b) { return StringDecoder.token(p, 'u', a, b); }
}
