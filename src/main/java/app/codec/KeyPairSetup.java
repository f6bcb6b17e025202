/*
 * Holds a public and a private key handle and fills both from a Bouncy Castle generator. The first
 * constructor picks KeyBuilder types for a key class and builds empty keys, so the size check
 * happens there; the second takes existing handles but accepts only an EcPublicKey with an
 * EcKeyHolder, or two RsaKey objects. generateKeyPair branches on the private key's class and
 * writes the generated parts into the same handles, which the getters then return.
 */
package app.codec;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * A public and a private key that generateKeyPair fills. Key classes (KeyPairSession.ALG_*): 1 RSA,
 * 4 EC over a binary field, 5 EC over a prime field; RSA-CRT (2) and DSA (3) are refused with status 3.
 */
public final class KeyPairSetup {
    private final PublicKeyHandle publicKey;
    private final PrivateKeyHandle privateKey;

    public KeyPairSetup(byte keyClass, short keyBytes) throws CryptoStatusException {
        byte publicType = 0;
        byte privateType = 0;
        switch (keyClass) {
            case KeyPairSession.ALG_RSA:
                publicType = KeyBuilder.TYPE_4;
                privateType = KeyBuilder.TYPE_5;
                break;
            case KeyPairSession.ALG_EC_F2M:
                publicType = KeyBuilder.TYPE_9;
                privateType = KeyBuilder.TYPE_10;
                break;
            case KeyPairSession.ALG_EC_FP:
                publicType = KeyBuilder.TYPE_11;
                privateType = KeyBuilder.TYPE_12;
                break;
            default:
                CryptoStatusException.throwStatus3((short) 3);
        }
        // The value named keyBytes is passed to createKey as a bit length, so for EC it must be
        // one of KeyBuilder's listed sizes, e.g. 163 for ALG_EC_F2M.
        this.publicKey = (PublicKeyHandle) KeyBuilder.createKey(publicType, keyBytes, false);
        this.privateKey = (PrivateKeyHandle) KeyBuilder.createKey(privateType, keyBytes, false);
    }

    public KeyPairSetup(PublicKeyHandle publicKey, PrivateKeyHandle privateKey) throws CryptoStatusException {
        if (publicKey == null || privateKey == null) {
            CryptoStatusException.throwStatus3((short) 1);
        }
        // A mixed pair, such as an EcPublicKey with an RsaKey, passes neither test and gets status
        // 3.
        boolean ec = publicKey instanceof EcPublicKey && privateKey instanceof EcKeyHolder;
        boolean rsa = publicKey instanceof RsaKey && privateKey instanceof RsaKey;
        if (!ec && !rsa) {
            CryptoStatusException.throwStatus3((short) 3);
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public void generateKeyPair() throws CryptoStatusException {
        SecureRandom random = new SecureRandom();
        // The branch follows the private key alone; both constructors pair an EC private key with
        // an EC public key, so the cast to EcPublicKey below matches.
        if (privateKey instanceof EcKeyHolder) {
            EcKeyHolder priv = (EcKeyHolder) privateKey;
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            // The curve comes from the private key's domain, so the public point lands on the same
            // curve; s is D as unsigned big-endian bytes and W is the uncompressed point encoding,
            // 0x04 followed by X and Y.
            generator.init(new ECKeyGenerationParameters(priv.getDomain(), random));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            byte[] s = BigIntegers.asUnsignedByteArray(((ECPrivateKeyParameters) pair.getPrivate()).getD());
            byte[] w = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
            priv.setS(s, (short) 0, (short) s.length);
            ((EcPublicKey) publicKey).setW(w, (short) 0, (short) w.length);
        } else {
            RsaKey pub = (RsaKey) publicKey;
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            // Public exponent 65537, modulus length taken from the public key's keySize, and
            // certainty 80 for the prime tests.
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, pub.keySize, 80));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            setRsa(pub, (RSAKeyParameters) pair.getPublic());
            // The private parameters carry the modulus and the private exponent, so the private
            // RsaKey gets d where the public one gets e; setRsa stores no CRT parts.
            setRsa((RsaKey) privateKey, (RSAKeyParameters) pair.getPrivate());
        }
    }

    private static void setRsa(RsaKey key, RSAKeyParameters value) {
        // asUnsignedByteArray drops any leading sign byte, so a 2048-bit modulus gives 256 bytes
        // and 65537 gives the 3 bytes 01 00 01.
        byte[] n = BigIntegers.asUnsignedByteArray(value.getModulus());
        byte[] e = BigIntegers.asUnsignedByteArray(value.getExponent());
        key.setModulus(n, (short) 0, (short) n.length);
        key.setExponent(e, (short) 0, (short) e.length);
    }

    public PublicKeyHandle getPublicKey() {
        return publicKey;
    }

    public PrivateKeyHandle getPrivateKey() {
        return privateKey;
    }
}
