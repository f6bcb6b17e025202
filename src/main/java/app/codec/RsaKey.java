/*
 * Holds an RSA key as two parts, part 0 the modulus and part 1 the exponent, and turns them into
 * BouncyCastle RSAKeyParameters whose private flag comes from the constructor.
 */
package app.codec;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/** RSA key: modulus and exponent, the private exponent when isPrivate is set. */
public class RsaKey extends KeyBase implements PublicKeyHandle, PrivateKeyHandle {
    private final boolean isPrivate;

    public RsaKey(boolean isPrivate, short keyLength) {
        super(isPrivate ? KeyBuilder.TYPE_5 : KeyBuilder.TYPE_4, keyLength, 2);
        this.isPrivate = isPrivate;
    }

    public void setModulus(byte[] source, short offset, short length) {
        setPart(0, source, offset, length);
    }

    public void setExponent(byte[] source, short offset, short length) {
        setPart(1, source, offset, length);
    }

    /**
     * Builds new parameters on each call, so values set afterwards apply at the next frame init.
     */
    public RSAKeyParameters getKeyParameters() {
        return new RSAKeyParameters(isPrivate, getPart(0), getPart(1));
    }
}
