/*
 * Runs RSA over a whole buffered message. init picks the BouncyCastle encoding by type and clears
 * the buffer, and update only buffers. doFinal then encrypts or decrypts everything collected as
 * one block and copies the result to out.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;

/**
 * RSA frame over an RsaKey: 10 PKCS#1, 11 ISO 9796, 12 no padding, 15 OAEP. Type 9
 * (ISO 14888) is a signature scheme and is refused with status 3 when a key is given. update collects
 * input; doFinal runs the whole message through the key.
 */
public class RsaFrame extends Frame {
    private final byte type;
    private AsymmetricBlockCipher engine;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public RsaFrame(byte type) {
        this.type = type;
    }

    @Override
    public void init(KeyHandle key, byte mode) throws FrameException {
        // The key checks come before the type switch, so a missing or uninitialized key reports
        // status 2 and a non-RSA key reports status 1, even for an unsupported type.
        if (key == null || !key.isInitialized()) {
            FrameException.throwStatus3((short) 2);
        }
        if (!(key instanceof RsaKey)) {
            FrameException.throwStatus3((short) 1);
        }
        switch (type) {
            case TYPE_10: engine = new PKCS1Encoding(new RSAEngine()); break;
            case TYPE_11: engine = new ISO9796d1Encoding(new RSAEngine()); break;
            case TYPE_12: engine = new RSAEngine(); break;
            case TYPE_15: engine = new OAEPEncoding(new RSAEngine()); break;
            default: FrameException.throwStatus3((short) 3);
        }
        // BouncyCastle encrypts when its flag is true, so mode 2 selects encryption and any other
        // mode selects decryption; the reset drops data left from an earlier message.
        engine.init(mode == 2, ((RsaKey) key).getKeyParameters());
        pending.reset();
    }

    @Override
    public void initWithIv(KeyHandle key, byte mode, byte[] iv, short offset, short length) throws FrameException {
        // RSA takes no initial vector
        FrameException.throwStatus3((short) 1);
    }

    @Override
    public short update(byte[] in, short inOffset, short inLength, byte[] out, short outOffset) throws FrameException {
        if (engine == null) {
            FrameException.throwStatus3((short) 4);
        }
        pending.write(in, inOffset, inLength);
        // Nothing is produced until doFinal, so zero bytes go to out.
        return 0;
    }

    @Override
    public short doFinal(byte[] in, short inOffset, short inLength, byte[] out, short outOffset) throws FrameException {
        if (engine == null) {
            FrameException.throwStatus3((short) 4);
        }
        pending.write(in, inOffset, inLength);
        byte[] data = pending.toByteArray();
        // The buffer is emptied before processing, so even a failed block leaves the frame ready
        // for a new message.
        pending.reset();
        byte[] result = null;
        try {
            // The whole message must fit in one RSA block; BouncyCastle rejects longer or
            // malformed input, and the caller then gets status 5.
            result = engine.processBlock(data, 0, data.length);
        } catch (Exception e) {
            FrameException.throwStatus3((short) 5);
        }
        ByteUtils.moveBytesChecked(result, (short) 0, out, outOffset, (short) result.length);
        return (short) result.length;
    }

    @Override
    public byte type() {
        return type;
    }
}
