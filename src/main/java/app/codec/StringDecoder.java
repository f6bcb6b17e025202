package app.codec;

/**
 * Stand-in for the hidden-string helper: the project's string tables are not here, so each call
 * returns an opaque token made from its own arguments (same arguments, same token), never the text.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    static String token(String prefix, char... codes) {
        StringBuilder sb = new StringBuilder(prefix).append("s_");
        for (char c : codes) {
            sb.append(String.format("%02x", (int) c));
        }
        return sb.toString();
    }

    public static String decode(String p, char a, char b, char c) { return token(p, 'a', a, b, c); }
    public static String decode(String p, char a, char b) { return token(p, 'y', a, b); }
    public static String decodeChars(String p, char a, char b) { return token(p, 'b', a, b); }
    public static String decodeExtended(String p, char a, char b, char c) { return token(p, 'c', a, b, c); }
    public static String decodePair(String p, char a, char b) { return token(p, 'd', a, b); }
    public static String decodeShort(String p, char a, char b) { return token(p, 'e', a, b); }
    public static String decodeString(String p, char a, char b, char c) { return token(p, 'f', a, b, c); }
    public static String decodeTriple(String p, char a, char b, char c) { return token(p, 'g', a, b, c); }
    public static String readString(String p, char a, char b) { return token(p, 'h', a, b); }
}
