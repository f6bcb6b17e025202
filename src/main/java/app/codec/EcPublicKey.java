package app.codec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/** EC public key: the point W, kept in its uncompressed encoding. */
public class EcPublicKey extends KeyBase implements PublicKeyHandle {
    private final ECDomainParameters domain;
    private byte[] w;

    public EcPublicKey(byte type, short keyLength) {
        super(type, keyLength, 0);
        this.domain = EcKeyHolder.domainFor(type, keyLength);
    }

    public void setW(byte[] source, short offset, short length) {
        byte[] encoded = new byte[length];
        ByteUtils.moveBytes(source, offset, encoded, (short) 0, length);
        // decodePoint refuses bytes that are not a point of the curve
        this.w = domain.getCurve().decodePoint(encoded).getEncoded(false);
    }

    /** Writes W at offset and returns its length. */
    public short getW(byte[] target, short offset) {
        if (w == null) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        ByteUtils.moveBytesChecked(w, (short) 0, target, offset, (short) w.length);
        return (short) w.length;
    }

    public ECPublicKeyParameters getKeyParameters() {
        if (w == null) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        return new ECPublicKeyParameters(domain.getCurve().decodePoint(w), domain);
    }

    @Override
    public boolean isInitialized() {
        return w != null;
    }

    @Override
    public void reset() {
        w = null;
    }
}
