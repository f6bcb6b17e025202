package app.codec;

/**
 * Thin wrapper in which every method delegates to the KeyPairSetup built by one of the
 * constructors.
 */
public final class KeyPairSession {

    public static final byte TYPE_ONE = 0x01;
    public static final byte TYPE_TWO = 0x02;
    public static final byte TYPE_THREE = 0x03;
    public static final byte TYPE_FOUR = 0x04;
    public static final byte TYPE_FIVE = 0x05;

    private KeyPairSetup session;

    public KeyPairSession(byte keyClass, short keyBytes) throws CryptoStatusException {
        session = new KeyPairSetup(keyClass, keyBytes);
    }

    public KeyPairSession(PublicKeyHandle publicKey, PrivateKeyHandle privateKey) throws CryptoStatusException {
        session = new KeyPairSetup(publicKey, privateKey);
    }

    /**
     * Generates the pair, after which getParams and getState return its public and private halves.
     */
    public final void finish() throws CryptoStatusException {
        session.generateKeyPair();
    }

    public final PublicKeyHandle getParams() {
        return session.getPublicKey();
    }

    public final PrivateKeyHandle getState() {
        return session.getPrivateKey();
    }
}
