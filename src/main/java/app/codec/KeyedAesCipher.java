package app.codec;

import java.util.Arrays;

/** AesCtsCipher over a key it is given (the only kind allowed to use the built-in default key). */
public class KeyedAesCipher extends AesCtsCipher {
    private final byte[] key;

    public KeyedAesCipher(byte[] key) {
        this.key = Arrays.copyOf(key, key.length);
    }

    /** A copy: the cipher wipes what it gets after each use. */
    @Override
    public byte[] getKey() {
        return Arrays.copyOf(key, key.length);
    }

    @Override
    public void resetKey() {
        Arrays.fill(key, (byte) 0);
    }
}
