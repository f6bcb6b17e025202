/*
 * Wraps a Bouncy Castle buffered block cipher chosen by a numeric mode: CBC or ECB, each with no
 * padding, zero-byte, ISO 7816-4 or PKCS7 padding. init or initWithIv first validates the key and
 * builds a fresh cipher in configure. It then initialises that cipher to encrypt when cipherMode
 * is 2 and to decrypt otherwise, and sets initialized. update and doFinal refuse to run until that
 * flag is set, then stream bytes through the shared cipher field. Status codes: 1 for a wrong key
 * type or bad IV, 2 for a missing or unready key, 3 for an unknown mode, 4 when not initialised, 5
 * when finishing fails.
 */
package app.codec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class BlockCipherFrame extends Frame {

    /**
     * Selects the construction built in configure and is what type() reports; only 1 to 8, 13 and
     * 14 are accepted.
     */
    public byte mode;
    public BufferedBlockCipher cipher;
    /**
     * Set once an init call completes; update and doFinal report status 4 while it is false.
     */
    public boolean initialized;

    public BlockCipherFrame(byte mode) {
        this.mode = mode;
    }

    @Override
    public void init(KeyHandle key, byte cipherMode) throws FrameException {
        configure(key);
        // Only the key parameters are passed, so the CBC modes run without a caller-supplied IV.
        cipher.init(cipherMode == 2, ((KeyParameters) key).getCipherParameters());
        initialized = true;
    }

    @Override
    public void initWithIv(KeyHandle key, byte cipherMode, byte[] ivSource, short offset, short length) throws FrameException {
        // Modes 5 to 8 take no IV, so an IV request for them is refused with status 1.
        switch (mode) {
            case 5:
            case 6:
            case 7:
            case 8:
                FrameException.throwStatus3((short) 1);
        }

        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
                // Modes 1 to 4 need an IV of exactly 8 bytes; modes 13 and 14 skip this length
                // check.
                if (length != 8) {
                    FrameException.throwStatus3((short) 1);
                }
                break;
        }
        configure(key);

        byte[] iv = BufferFactory.allocate(length, (byte) 1);
        ByteUtils.moveBytes(
                ivSource, offset,
                iv, /*targetOffset*/(short) 0,
                length);
        cipher.init(cipherMode == 2, new ParametersWithIV(((KeyParameters) key).getCipherParameters(),

                iv));
        initialized = true;
    }

    @Override
    public byte type() {
        return mode;
    }

    @Override
    public short doFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) throws FrameException {
        if (!initialized) {
            FrameException.throwStatus3((short) 4);
        }

        // processBytes emits only whole blocks and keeps the rest buffered, so out can be smaller
        // than inputLength; with 8-byte blocks, 20 fresh bytes yield 16.
        short out = (short) cipher.processBytes(input, inputOffset, inputLength, output, outputOffset);
        try {
            // Appends the buffered remainder right after what processBytes wrote, adding padding
            // when encrypting or stripping it when decrypting; += narrows the sum back to short.
            out += cipher.doFinal(output, outputOffset + out);
        } catch (Exception e) {
            FrameException.throwStatus3((short) 5);
            return -1;
        }
        return out;
    }

    @Override
    public short update(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) throws FrameException {
        if (!initialized) {
            FrameException.throwStatus3((short) 4);

        }

        // Returns only the bytes produced now; buffered input stays in the cipher for a later
        // update or doFinal.
        return (short) cipher.processBytes(input, inputOffset, inputLength, output, outputOffset);
    }

    /**
     * The key checks run before any cipher is built, so a rejected key leaves the earlier cipher
     * in place, while each accepted key replaces it and drops its buffered state.
     */
    private void configure(KeyHandle keyHandle) {


        if (keyHandle == null) {
            FrameException.throwStatus3((short) 2);
        }
        if (!keyHandle.isInitialized()) {
            FrameException.throwStatus3((short) 2);
        }
        if (!(keyHandle instanceof KeyParameters)) {
            FrameException.throwStatus3((short) 1);
        }

        KeyParameters key = (KeyParameters) keyHandle;

        // Modes 1 to 4 wrap the engine in CBC, and 5 to 8 use it directly as ECB; within each
        // group the order is no padding, zero bytes, ISO 7816-4, PKCS7. Modes 13 and 14 repeat the
        // unpadded CBC and ECB forms.
        switch (mode) {
            case 1:
                cipher = new BufferedBlockCipher(new CBCBlockCipher(key.createEngine()));
                break;
            case 2:
                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(key.createEngine()), new ZeroBytePadding());
                break;
            case 3:
                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(key.createEngine()), new ISO7816d4Padding());
                break;
            case 4:
                cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(key.createEngine()), new PKCS7Padding());
                break;
            case 5:
                cipher = new BufferedBlockCipher(key.createEngine());
                break;
            case 6:
                cipher = new PaddedBufferedBlockCipher(key.createEngine(), new ZeroBytePadding());
                break;
            case 7:
                cipher = new PaddedBufferedBlockCipher(key.createEngine(), new ISO7816d4Padding());
                break;
            case 8:
                cipher = new PaddedBufferedBlockCipher(key.createEngine(), new PKCS7Padding());
                break;
            case 13:
                cipher = new BufferedBlockCipher(new CBCBlockCipher(key.createEngine()));
                break;
            case 14:
                cipher = new BufferedBlockCipher(key.createEngine());
                break;
            default:
                FrameException.throwStatus3((short) 3);
        }
    }
}
