/*
 * Keeps the bytes of a DES, triple-DES or AES key in an IntegerBuffer and turns them into Bouncy
 * Castle objects. The constructor picks the buffer from the key type. setKey and processRange fill
 * the buffer, and getKey copies it out. getCipherParameters and createEngine both need a filled
 * buffer; they yield a KeyParameter and a block cipher.
 */
package app.codec;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class SymmetricKey extends KeyBase implements CipherOps, KeyParameters {
    public IntegerBuffer engine;

    public SymmetricKey(byte type, short keyLength) {
        this.keySize = keyLength;
        this.type = type;
        // Types 1 and 13 share a buffer argument, as do 2 and 14, and 3 and 15. No other type sets
        // engine.
        switch (type) {
            case KeyBuilder.TYPE_1:
            case KeyBuilder.TYPE_13:
                engine = new IntegerBuffer((byte) 1);
                break;

            case KeyBuilder.TYPE_2:
            case KeyBuilder.TYPE_14:
                engine = new IntegerBuffer((byte) 2);
                break;

            case KeyBuilder.TYPE_3:
            case KeyBuilder.TYPE_15:
                engine = new IntegerBuffer((byte) 0);
                break;
        }
    }


    @Override
    public void reset() {
        this.engine.clear();
    }


    @Override
    public void setKey(byte[] data, short offset) throws StatusWordException, NullPointerException, ArrayIndexOutOfBoundsException {
        // keySize is in bits, so a 128-bit key reads 16 bytes starting at offset.
        this.engine.update(data, offset, (short) (this.keySize / 8));
    }


    public void processRange(byte[] data, short offset, short range) throws StatusWordException, NullPointerException, ArrayIndexOutOfBoundsException {
        this.engine.update(data, offset, range);
    }


    @Override
    public byte getKey(byte[] data, short offset) {
        return (byte) this.engine.copyTo(data, offset);
    }


    @Override
    public void setKey(CipherParameters key) {
        // This method expects a KeyParameter; any other CipherParameters throws
        // ClassCastException.
        this.engine.setBytes(((KeyParameter) key).getKey());
    }


    @Override
    public CipherParameters getCipherParameters() throws StatusWordException {
        if (!this.engine.isInitialized()) {
            StatusWordException.throwStatus((short) 2);
        }
        return new KeyParameter(this.engine.toByteArray((byte) 1));
    }


    public BlockCipher createEngine() throws StatusWordException {
        BlockCipher cipher = null;
        if (!this.engine.isInitialized()) StatusWordException.throwStatus((short) 2);
        switch (this.type) {
            case KeyBuilder.TYPE_1:
            case KeyBuilder.TYPE_2:
            case KeyBuilder.TYPE_3:

                // Types 1 to 3 choose by size: 64 bits gives DES, 128 or 192 gives triple DES, and
                // any other size leaves the result null.
                if (this.keySize == 64)
                    cipher = new DESEngine();
                if (this.keySize == 128 || this.keySize == 192)
                    cipher = new DESedeEngine();
                break;

            case KeyBuilder.TYPE_13:
            case KeyBuilder.TYPE_14:
            case KeyBuilder.TYPE_15:
                // Types 13 to 15 give AES whatever keySize is.
                cipher = new AESEngine();
                break;

            default:
                break;
        }
        return cipher;
    }


    @Override
    public boolean isInitialized() {
        return this.engine.isInitialized();
    }


    @Override
    public KeyGenerationParameters getKeyGenerationParameters(SecureRandom random) {
        // No key generation parameters are provided, so callers always get null.
        return null;
    }
}
