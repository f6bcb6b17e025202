/*
 * Wraps a KeyPairSetup and forwards to it. The setup is built either from a key class and size in
 * bytes or from an existing public and private key pair, and generation and both key getters go
 * through it.
 */
package app.codec;

public final class KeyPairSession {

    public static final byte ALG_RSA = 0x01;
    public static final byte ALG_RSA_CRT = 0x02;
    public static final byte ALG_DSA = 0x03;
    public static final byte ALG_EC_F2M = 0x04;
    public static final byte ALG_EC_FP = 0x05;

    /**
     * Owns every key and generation state of the session, and each public method delegates to it.
     */
    private KeyPairSetup session;

    public KeyPairSession(byte keyClass, short keyBytes) throws CryptoStatusException {
        session = new KeyPairSetup(keyClass, keyBytes);
    }

    public KeyPairSession(PublicKeyHandle publicKey, PrivateKeyHandle privateKey) throws CryptoStatusException {
        session = new KeyPairSetup(publicKey, privateKey);
    }

    /**
     * Generates the pair, after which getPublicKey and getPrivateKey return its public and private halves.
     */
    public final void finish() throws CryptoStatusException {
        session.generateKeyPair();
    }

    public final PublicKeyHandle getPublicKey() {
        return session.getPublicKey();
    }

    public final PrivateKeyHandle getPrivateKey() {
        return session.getPrivateKey();
    }
}
