/*
 * Holds an EC private scalar S in KeyBase part 0. The curve is fixed at construction by domainFor,
 * which EcPublicKey also uses. getKeyParameters pairs S with that domain as BouncyCastle
 * ECPrivateKeyParameters. It reports status 2 while the key is uninitialized.
 */
package app.codec;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/** EC private key (the scalar S) on the named curve that the key type and size pick. */
public class EcKeyHolder extends KeyBase implements PrivateKeyHandle {
    private final ECDomainParameters domain;

    public EcKeyHolder(byte type, short keyLength) {
        super(type, keyLength, 1);
        this.domain = domainFor(type, keyLength);
    }

    /** Binary-field types (9, 10) and prime-field types (11, 12), by size in bits. */
    static ECDomainParameters domainFor(byte type, short keyLength) {
        String name = null;
        // Types 9 and 10 demand a binary-field curve, whose name starts with "sect". Every other
        // type demands a prime-field curve, whose name starts with "secp".
        boolean binary = type == KeyBuilder.TYPE_9 || type == KeyBuilder.TYPE_10;
        switch (keyLength) {
            case 112: name = "secp112r1"; break;
            case 113: name = "sect113r1"; break;
            case 128: name = "secp128r1"; break;
            case 131: name = "sect131r1"; break;
            case 160: name = "secp160r1"; break;
            case 163: name = "sect163r2"; break;
            case 192: name = "secp192r1"; break;
            case 193: name = "sect193r1"; break;
            case 256: name = "secp256r1"; break;
            default: break;
        }
        // Status 1 is reported for a size missing from the table, or for a field kind that does
        // not match the type. For example, type 9 with 256 bits picks secp256r1, which is prime
        // while binary is true, so the pair is rejected.
        if (name == null || binary != name.startsWith("sect")) {
            CryptoStatusException.throwStatus3((short) 1);
        }
        X9ECParameters p = SECNamedCurves.getByName(name);
        // The named curve's parameters are rebuilt as ECDomainParameters: curve, generator, order,
        // cofactor and seed.
        return new ECDomainParameters(p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
    }

    public ECDomainParameters getDomain() {
        return domain;
    }

    public void setS(byte[] source, short offset, short length) {
        setPart(0, source, offset, length);
    }

    public ECPrivateKeyParameters getKeyParameters() {
        if (!isInitialized()) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        return new ECPrivateKeyParameters(getPart(0), domain);
    }
}
