/*
 * Abstract cipher frame: the static create factory turns a type byte into a BlockCipherFrame or an
 * RsaFrame, and each subclass supplies key setup through init or initWithIv, streaming through
 * update, finishing through doFinal, and reports its type byte. Data goes in and out as byte
 * arrays with short offsets and lengths, and errors come back as FrameException.
 */
package app.codec;

public abstract class Frame {

    public static final byte TYPE_1 = 01;
    public static final byte TYPE_2 = 02;
    public static final byte TYPE_3 = 03;
    public static final byte TYPE_4 = 04;
    public static final byte TYPE_5 = 05;
    public static final byte TYPE_6 = 06;
    public static final byte TYPE_7 = 07;
    /**
     * 010 is an octal literal, so TYPE_8 is 8, which follows TYPE_7.
     */
    public static final byte TYPE_8 = 010;
    public static final byte TYPE_9 = 0x09;
    public static final byte TYPE_10 = 0x0A;
    public static final byte TYPE_11 = 0x0B;
    public static final byte TYPE_12 = 0x0C;
    public static final byte TYPE_13 = 0x0D;
    public static final byte TYPE_14 = 0x0E;
    public static final byte TYPE_15 = 0x0F;

    /**
     * Same value as TYPE_1.
     */
    public static final byte TYPE_1_ALT = 1;

    public static final byte ERROR_CODE_2_ALT = 0x02;

    /**
     * Types 1 to 8, 13 and 14 build a BlockCipherFrame; 9 to 12 and 15 build an RsaFrame.
     */
    public static final Frame create(byte type, boolean param1) throws FrameException {
        Frame frame = null;
        switch (type) {
            case TYPE_1:  // Fall through
            case TYPE_2:  // Fall through
            case TYPE_3:  // Fall through
            case TYPE_4:  // Fall through
            case TYPE_5:  // Fall through
            case TYPE_6:  // Fall through
            case TYPE_7:  // Fall through
            case TYPE_8:  // Fall through
            case TYPE_13:  // Fall through
            case TYPE_14: {
                frame = new BlockCipherFrame(type);
                break;
            }
            case TYPE_9:  // Fall through
            case TYPE_10:  // Fall through
            case TYPE_11:  // Fall through
            case TYPE_12:  // Fall through
            case TYPE_15: {
                frame = new RsaFrame(type);
                break;
            }
            // Any other type, such as 0, 16 or a negative byte, is passed to throwStatus3 with
            // code 3.
            default: {
                FrameException.throwStatus3((short) 3);
            }
        }
        return frame;
    }

    public abstract short update(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset)
            throws FrameException;

    public abstract short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset)
            throws FrameException;

    public abstract void init(KeyHandle key, byte mode) throws FrameException;

    /**
     * Like init, but also passes an IV given by buffer, offset and length.
     */
    public abstract void initWithIv(KeyHandle key, byte mode, byte[] iv, short ivOffset, short ivLength)
            throws FrameException;

    public abstract byte type();
}
