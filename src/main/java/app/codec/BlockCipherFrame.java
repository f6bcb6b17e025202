package app.codec;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class BlockCipherFrame extends Frame {

    public byte mode;
    public BufferedBlockCipher cipher;
    public boolean initialized;

    public BlockCipherFrame(byte mode) {
        this.mode = mode;
    }

    @Override
    public void write(KeyHandle command, byte bx) throws FrameException {
        configure(command);
        cipher.init(bx == 2, ((KeyParameters) command).getKey2());
        initialized = true;
    }

    @Override
    public void writeBody(KeyHandle command, byte bx, byte[] b, short offset, short length) throws FrameException {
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
                if (length != 8) {
                    FrameException.throwStatus3((short) 1);
                }
                break;
        }
        configure(command);

        byte[] iv = BufferFactory.allocate(length, (byte) 1);
        ByteUtils.moveBytes(
                b, offset,
                iv, /*targetOffset*/(short) 0,
                length);
        cipher.init(bx == 2, new ParametersWithIV(((KeyParameters) command).getKey2(),

                iv));
        initialized = true;
    }

    @Override
    public byte type() {
        return mode;
    }

    @Override
    public short encode(byte[] b0, short offset0, short length0, byte[] b1, short offset1) throws FrameException {
        if (!initialized) {
            FrameException.throwStatus3((short) 4);
        }

        short out = (short) cipher.processBytes(b0, offset0, length0, b1, offset1);
        try {
            out += cipher.doFinal(b1, offset1 + out);
        } catch (Exception e) {
            FrameException.throwStatus3((short) 5);
            return -1;
        }
        return out;
    }

    @Override
    public short decode(byte[] b0, short offset0, short length0, byte[] b1, short offset1) throws FrameException {
        if (!initialized) {
            FrameException.throwStatus3((short) 4);

        }

        return (short) cipher.processBytes(b0, offset0, length0, b1, offset1);
    }

    private void configure(KeyHandle command) {


        if (command == null) {
            FrameException.throwStatus3((short) 2);
        }
        if (!command.isInitialized()) {
            FrameException.throwStatus3((short) 2);
        }
        if (!(command instanceof KeyParameters)) {
            FrameException.throwStatus3((short) 1);
        }

        KeyParameters key = (KeyParameters) command;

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
