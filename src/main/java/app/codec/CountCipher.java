package app.codec;

/** DSA private key: p, q, g and x. */
public class CountCipher extends CipherBase implements PrivateKeyHandle {
    public CountCipher(short keyLength) {
        super(CipherFactory.TYPE_8, keyLength, 4);
    }
}
