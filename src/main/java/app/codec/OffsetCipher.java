package app.codec;

/** DSA public key: p, q, g and y. */
public class OffsetCipher extends CipherBase implements PublicKeyHandle {
    public OffsetCipher(short keyLength) {
        super(CipherFactory.TYPE_7, keyLength, 4);
    }
}
