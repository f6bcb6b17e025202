package app.codec;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** Encrypts stored data under a named key and decrypts it again. */
public interface Codec {

    /** The two key aliases a store alternates between, so that a new key never replaces the one in use. */
    enum Algorithm {
        PRIMARY, SECONDARY;

        public static final Algorithm DEFAULT = PRIMARY;

        public static Algorithm parse(String name, Algorithm fallback) {
            for (Algorithm algorithm : values()) {
                if (algorithm.name().equals(name)) {
                    return algorithm;
                }
            }
            return fallback;
        }

        /** The alias that takes over from this one. */
        public Algorithm next() {
            return this == PRIMARY ? SECONDARY : PRIMARY;
        }
    }

    EncryptedPayload encrypt(byte[] in, String keyAlias) throws ApiException;

    byte[] decrypt(EncryptedPayload encrypted) throws ApiException;

    void clearAll();

    String resolveAlias(String requestedAlias);

    boolean hasStoredKeys();
}
