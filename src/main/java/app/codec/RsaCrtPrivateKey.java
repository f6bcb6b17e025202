package app.codec;

/** RSA private key in CRT form: p, q, dp, dq and the inverse of q. */
public class RsaCrtPrivateKey extends KeyBase implements PrivateKeyHandle {
    public RsaCrtPrivateKey(short keyLength) {
        super(KeyBuilder.TYPE_6, keyLength, 5);
    }
}
