package app.codec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Cipher text with its IV (or nonce) and the alias of the key that made it; stored as two strings. */
public final class EncryptedPayload {

    /** How a part is written as text: Base64, wrapped into lines or on one line. */
    public enum Mode {
        FIRST(Base64.DEFAULT), SECOND(Base64.NO_WRAP), STANDARD(Base64.DEFAULT), ALTERNATE(Base64.NO_WRAP);

        final int flags;

        Mode(int flags) {
            this.flags = flags;
        }
    }

    /** Parts kept by an older version as text with one char for each byte. */
    public enum Encoding { RAW }

    private final byte[] cipherText;
    private final byte[] iv;
    private final String alias;

    public EncryptedPayload(byte[] cipherText, byte[] iv, String alias) {
        this.cipherText = cipherText;
        this.iv = iv;
        this.alias = alias;
    }

    public EncryptedPayload(String data, Mode dataMode, String iv, Mode ivMode, String alias) {
        this(decode(data, dataMode), decode(iv, ivMode), alias);
    }

    public EncryptedPayload(String data, Encoding dataEncoding, String iv, Encoding ivEncoding, String alias) {
        this(raw(data), raw(iv), alias);
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }

    public String encodedCipherText(Mode mode) {
        return encode(cipherText, mode);
    }

    public String encodedIv(Mode mode) {
        return encode(iv, mode);
    }

    public String encodedCipherText() {
        return encodedCipherText(Mode.SECOND);
    }

    public String encodedIv() {
        return encodedIv(Mode.SECOND);
    }

    private static byte[] decode(String text, Mode mode) {
        return text == null ? null : Base64.decode(text, mode.flags);
    }

    private static String encode(byte[] bytes, Mode mode) {
        return bytes == null ? null : Base64.encodeToString(bytes, mode.flags);
    }

    private static byte[] raw(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
