package app.codec;

/** Stand-in for a hidden-string helper: returns an opaque token of its arguments (see StringDecoder). */
public final class fvvvvv {
    private fvvvvv() {
    }

    public static String bБ0411БББ0411Б(String p, char a, char b, char c) { return StringDecoder.token(p, 'v', a, b, c); }
    public static String bБББББ0411Б(String p, char a, char b) { return StringDecoder.token(p, 'w', a, b); }
}
