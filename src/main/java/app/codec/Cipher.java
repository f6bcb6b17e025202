package app.codec;

public abstract class Cipher {

    public static final byte MODE_A = 1;
    public static final byte MODE_B = 2;
    public static final byte MODE_C = 3;

    public static final Cipher create(byte legacyParam, boolean extendedParam) throws ApduException {
        return new EcdhKeyAgreement(legacyParam);
    }

    public abstract void setCallback(KeyHandle cipherCallback) throws ApduException;

    public abstract byte getMode();

    public abstract short transform(byte[] inputData, short inputOffset, short length, byte[] outputData, short outputOffset) throws ApduException;
}
