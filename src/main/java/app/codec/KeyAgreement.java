/*
 * Card-style key agreement: create builds an EcdhKeyAgreement for the algorithm byte, init takes a
 * private key, and generateSecret writes a secret into an output buffer at an offset and returns a
 * short.
 */
package app.codec;

public abstract class KeyAgreement {

    public static final byte ALG_ECDH = 1;
    public static final byte ALG_ECDHC = 2;
    public static final byte ALG_ECDH_PLAIN = 3;

    public static final KeyAgreement create(byte algorithm, boolean extendedParam) throws ApduException {
        return new EcdhKeyAgreement(algorithm);
    }

    public abstract void init(KeyHandle privateKey) throws ApduException;

    public abstract byte getAlgorithm();

    public abstract short generateSecret(byte[] inputData, short inputOffset, short length, byte[] outputData, short outputOffset) throws ApduException;
}
