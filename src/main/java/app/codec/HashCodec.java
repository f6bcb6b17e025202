/*
 * Abstract base for checksum codecs chosen by a type byte. create returns a Crc16Codec for
 * TYPE_ONE and a Crc32Codec for TYPE_TWO, and subclasses implement the init, block processing and
 * finalising steps.
 */
package app.codec;

public abstract class HashCodec {

    public static final byte TYPE_ONE = 0x01;
    public static final byte TYPE_TWO = 0x02;

    public static final HashCodec create(byte hashType, boolean testMode) throws CryptoStatusException {
        // Test mode always throws status 3, before the type is examined.
        if (testMode) {
            CryptoStatusException.throwStatus3((short) 3);
        }
        HashCodec instance = null;
        switch (hashType) {
            case TYPE_ONE:
                instance = new Crc16Codec();
                break;
            case TYPE_TWO:
                instance = new Crc32Codec();
                break;
            default:
                // Any type other than the two constants throws status 3.
                CryptoStatusException.throwStatus3((short) 3);
                break;
        }
        return instance;
    }

    public abstract void init(byte[] buffer, short offset, short length) throws CryptoStatusException;

    public abstract short finalizeBlock(byte[] buffer, short offset, short length, byte[] out, short outOffset);

    public abstract void processBlock(byte[] buffer, short offset, short length);

    public abstract byte getAlgorithm();
}
