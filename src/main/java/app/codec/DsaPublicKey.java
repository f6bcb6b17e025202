package app.codec;

/** DSA public key: p, q, g and y. */
public class DsaPublicKey extends KeyBase implements PublicKeyHandle {
    public DsaPublicKey(short keyLength) {
        super(KeyBuilder.TYPE_7, keyLength, 4);
    }
}
