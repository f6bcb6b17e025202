/*
 * Maps a key type byte to a KeyBase subclass and checks the requested bit length against the sizes
 * that type accepts. Types 1–3 and 13–15 become SymmetricKey, 4 and 5 RsaKey with a false or true
 * flag (KeyPairSetup uses them as public and private), 6 an RSA-CRT private key, 7 and 8 DSA keys,
 * 9 and 11 EcPublicKey, and 10 and 12 EcKeyHolder. A length outside a type's list is reported as
 * status 1 and an unknown type as status 3, both through StatusWordException.throwStatus.
 */
package app.codec;

public class KeyBuilder {

    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;

    public static final byte TYPE_4 = 4;

    public static final byte TYPE_5 = 5;

    public static final byte TYPE_6 = 6;

    public static final byte TYPE_7 = 7;

    public static final byte TYPE_8 = 8;

    public static final byte TYPE_9 = 9;

    public static final byte TYPE_10 = 10;

    public static final byte TYPE_11 = 11;

    public static final byte TYPE_12 = 12;

    public static final byte TYPE_13 = 13;
    public static final byte TYPE_14 = 14;
    public static final byte TYPE_15 = 15;

    public static final short SIZE_1 = 64;

    public static final short SIZE_2 = 128;

    public static final short SIZE_3 = 192;

    public static final short SIZE_4 = 512;

    public static final short SIZE_5 = 736;

    public static final short SIZE_6 = 768;

    public static final short SIZE_7 = 896;

    public static final short SIZE_8 = 1024;

    public static final short SIZE_9 = 1280;

    public static final short SIZE_10 = 1536;

    public static final short SIZE_11 = 1984;

    public static final short SIZE_12 = 2048;

    /**
     * SIZE_13 to SIZE_15 hold the same values as SIZE_4, SIZE_6 and SIZE_8, so an equality check
     * cannot tell them apart.
     */
    public static final short SIZE_13 = 512;
    public static final short SIZE_14 = 768;
    public static final short SIZE_15 = 1024;

    /**
     * These are the EC and AES bit lengths; SIZE_18, SIZE_22 and SIZE_24 to SIZE_26 repeat 128,
     * 192 and 256.
     */
    public static final short SIZE_16 = 112;
    public static final short SIZE_17 = 113;
    public static final short SIZE_18 = 128;
    public static final short SIZE_19 = 131;
    public static final short SIZE_20 = 160;
    public static final short SIZE_21 = 163;
    public static final short SIZE_22 = 192;
    public static final short SIZE_23 = 193;
    public static final short SIZE_24 = 128;
    public static final short SIZE_25 = 192;
    public static final short SIZE_26 = 256;


    public static KeyHandle createKey(byte type, short keyLength, boolean aesBlock) throws StatusWordException {
        KeyBase cipher = null;
        switch (type) {
            case TYPE_1:
            case TYPE_2:
            case TYPE_3:

                // Types 1–3 accept only 64, 128 or 192 bits: createKey(TYPE_2, (short) 128, false)
                // passes this test, while 256 is sent to throwStatus as status 1.
                if (!(keyLength == SIZE_1 || keyLength == SIZE_2 || keyLength == SIZE_3)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new SymmetricKey(type, keyLength);
                break;

            case TYPE_4:

                // Types 4 to 8 have no size check here; keyLength goes straight to the key
                // constructor.
                cipher = new RsaKey(false, keyLength);
                break;

            case TYPE_5:

                cipher = new RsaKey(true, keyLength);
                break;

            case TYPE_6:

                cipher = new RsaCrtPrivateKey(keyLength);
                break;

            case TYPE_7:
                cipher = new DsaPublicKey(keyLength);
                break;

            case TYPE_8:
                cipher = new DsaPrivateKey(keyLength);
                break;

            case TYPE_9:

                // Types 9 and 10 accept only 113, 131, 163 or 193 bits; KeyPairSetup uses this
                // pair for EC over a binary field.
                if (!(keyLength == SIZE_17 || keyLength == SIZE_19 || keyLength == SIZE_21 || keyLength == SIZE_23)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new EcPublicKey(type, keyLength);
                break;

            case TYPE_10:

                if (!(keyLength == SIZE_17 || keyLength == SIZE_19 || keyLength == SIZE_21 || keyLength == SIZE_23)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new EcKeyHolder(type, keyLength);
                break;

            case TYPE_11:

                // Types 11 and 12 accept 112, 128, 160, 192 or 256 bits; KeyPairSetup uses this
                // pair for EC over a prime field.
                if (!(keyLength == SIZE_16 || keyLength == SIZE_18 || keyLength == SIZE_20 || keyLength == SIZE_22 || keyLength == SIZE_26)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new EcPublicKey(type, keyLength);
                break;

            case TYPE_12:

                if (!(keyLength == SIZE_16 || keyLength == SIZE_18 || keyLength == SIZE_20 || keyLength == SIZE_22 || keyLength == SIZE_26)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new EcKeyHolder(type, keyLength);
                break;


            case TYPE_13:
            case TYPE_14:
            case TYPE_15:

                // Types 13–15 accept 128, 192 or 256 bits, so 64, unlike with types 1–3, is
                // refused with status 1.
                if (!(keyLength == SIZE_24 || keyLength == SIZE_25 || keyLength == SIZE_26)) {
                    StatusWordException.throwStatus((short) 1);
                }

                cipher = new SymmetricKey(type, keyLength);
                break;

            default:

                // Any type byte outside 1–15 is reported as status 3.
                StatusWordException.throwStatus((short) 3);
                break;
        }

        return cipher;
    }
}
