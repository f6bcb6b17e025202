package app.codec;

/** DSA private key: p, q, g and x. */
public class DsaPrivateKey extends KeyBase implements PrivateKeyHandle {
    public DsaPrivateKey(short keyLength) {
        super(KeyBuilder.TYPE_8, keyLength, 4);
    }
}
