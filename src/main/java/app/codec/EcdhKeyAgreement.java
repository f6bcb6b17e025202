/*
 * Derives a shared secret from a stored EC private key and a peer's encoded public point. The
 * constructor picks plain or cofactor ECDH by algorithm code, and init binds the key taken from an
 * EcKeyHolder. generateSecret decodes the peer point on that key's curve, computes the agreement
 * and writes either its SHA-1 hash or the raw 32-byte value into the caller's buffer. init must
 * run before generateSecret, which relies on the stored key holder.
 */
package app.codec;

import java.math.BigInteger;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class EcdhKeyAgreement extends KeyAgreement {

    private boolean useRawSecret = false;
    private byte algorithm;
    private BasicAgreement agreement;
    private EcKeyHolder keyHolder;
    private SHA1Digest digest;

    /**
     * Codes 1 and 3 select ECDHBasicAgreement and 2 selects the cofactor variant; 3 also skips
     * hashing. Any other code is passed to throwStatus3 with status 3.
     */
    public EcdhKeyAgreement(byte algorithm) {
        this.algorithm = algorithm;

        switch (algorithm) {
            case 3:
                useRawSecret = true;
                // falls through: the raw secret mode also uses plain ECDH
            case 1:
                this.agreement = new ECDHBasicAgreement();
                break;
            case 2:
                this.agreement = new ECDHCBasicAgreement();
                break;
            default:
                ApduException.throwStatus3((short) 3);
        }

        this.digest = new SHA1Digest();
    }

    /**
     * A null handle is reported with status 2 and a handle of another type with status 1. The
     * holder is stored only after the agreement has accepted its key parameters.
     */
    @Override
    public void init(KeyHandle keyHandle) throws ApduException {
        if (null == keyHandle) {
            ApduException.throwStatus3((short) 2);
        }

        if (!(keyHandle instanceof EcKeyHolder)) {
            ApduException.throwStatus3((short) 1);
        }

        agreement.init(((EcKeyHolder) keyHandle).getKeyParameters());
        this.keyHolder = (EcKeyHolder) keyHandle;
    }

    @Override
    public byte getAlgorithm() {
        return algorithm;
    }

    @Override
    public short generateSecret(byte[] in, short inOffset, short inLength, byte[] out, short outOffset) throws ApduException {
        byte[] publicKey = new byte[inLength];
        ByteUtils.moveBytes(in, inOffset, publicKey, (short) 0, inLength);

        // Parses the peer's bytes as a point on the stored key's curve and binds it to the same
        // domain parameters, so both keys share one curve.
        ECPoint point = keyHolder.getKeyParameters().getParameters().getCurve().decodePoint(publicKey);
        ECPublicKeyParameters externalKey = new ECPublicKeyParameters(point,
                keyHolder.getKeyParameters().getParameters());

        BigInteger agreementValue = agreement.calculateAgreement(externalKey);
        // Left-pads the agreement value to 32 bytes, so a value of 5 becomes 31 zero bytes
        // followed by 0x05.
        byte[] secretBytes = BigIntegers.asUnsignedByteArray(32, agreementValue);
        byte[] value;
        if (!useRawSecret) {
            byte[] hash = new byte[20];

            // doFinal also resets the digest, which lets the one instance be reused on every call.
            digest.update(secretBytes, 0, secretBytes.length);
            digest.doFinal(hash, 0);
            value = hash;
        } else {
            value = secretBytes;
        }

        // Writes 20 bytes when hashed or 32 when raw, so out needs that much room after outOffset;
        // that count is returned.
        ByteUtils.moveBytes(value, (short) 0, out, outOffset, (short) value.length);
        return (short) value.length;
    }


}
