/*
 * Computes and checks CBC-MAC tags with Bouncy Castle's CBCBlockCipherMac. The constructor turns
 * an algorithm byte into a tag length in bits and a padding scheme. init or initWithIv must run
 * before getMacLength, update, sign or verify; otherwise those throw status 4. Each init builds a
 * new Mac from the key's engine. update adds earlier chunks, and sign and verify add the last
 * chunk, finish the tag and reset the Mac so the same key can process the next message.
 */
package app.codec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CbcMac extends Signature {

    public CbcMac(byte alg) {
        algorithmId = alg;
        // Ids 1 to 8 pair 32 or 64 bits with no padding, zero-byte, ISO 7816-4 or PKCS7 padding,
        // id 18 gives 128 bits unpadded, and any other id throws status 3.
        switch (algorithmId) {
            case 1:
                macBits = 32;
                padding = null;
                break;
            case 2:
                macBits = 64;
                padding = null;
                break;
            case 3:
                macBits = 32;
                padding = new ZeroBytePadding();
                break;
            case 4:
                macBits = 64;
                padding = new ZeroBytePadding();
                break;
            case 5:
                macBits = 32;
                padding = new ISO7816d4Padding();
                break;
            case 6:
                macBits = 64;
                padding = new ISO7816d4Padding();
                break;
            case 7:
                macBits = 32;
                padding = new PKCS7Padding();
                break;
            case 8:
                macBits = 64;
                padding = new PKCS7Padding();
                break;
            case 18:
                macBits = 128;
                padding = null;
                break;
            default:
                CryptoStatusException.throwStatus3((short) 3);
        }
    }

    @Override
    public void init(KeyHandle key, byte mode) throws CryptoStatusException {
        if (key == null) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        // A null or uninitialised key throws status 2, and a key that is not a KeyParameters
        // throws status 1.
        if (!key.isInitialized()) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        if (!(key instanceof KeyParameters)) {
            CryptoStatusException.throwStatus3((short) 1);
        }
        KeyParameters bkey = (KeyParameters) key;
        // The Mac is replaced on every init, so data fed before a re-init is dropped.
        mac = new CBCBlockCipherMac(bkey.createEngine(), macBits, padding);
        mac.init(bkey.getCipherParameters());
        initialized = true;
    }

    @Override
    public void initWithIv(KeyHandle key, byte mode, byte[] iv, short iv_offset, short iv_length) throws CryptoStatusException {
        if (key == null) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        if (!key.isInitialized()) {
            CryptoStatusException.throwStatus3((short) 2);
        }
        if (!(key instanceof KeyParameters)) {
            CryptoStatusException.throwStatus3((short) 1);
        }
        // Only an 8-byte IV is accepted, and any other length throws status 1.
        if (iv_length != 8) {
            CryptoStatusException.throwStatus3((short) 1);
        }

        KeyParameters bkey = (KeyParameters) key;
        mac = new CBCBlockCipherMac(bkey.createEngine(), macBits, padding);
        ParametersWithIV iv_param = new ParametersWithIV(bkey.getCipherParameters(), iv, iv_offset, iv_length);
        mac.init(iv_param);
        initialized = true;
    }

    @Override
    public short getMacLength() throws CryptoStatusException {
        if (!initialized) {
            CryptoStatusException.throwStatus3((short) 4);
        }
        return (short) mac.getMacSize();
    }

    @Override
    public byte getAlgorithm() {
        return algorithmId;
    }

    @Override
    public void update(byte[] inBuff, short inOffset, short inLength) throws CryptoStatusException {
        if (!initialized) {
            CryptoStatusException.throwStatus3((short) 4);
        }
        mac.update(inBuff, inOffset, inLength);
    }

    @Override
    public short sign(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset) throws CryptoStatusException {
        if (!initialized) {
            CryptoStatusException.throwStatus3((short) 4);
        }
        // For the unpadded ids 1 and 2, the final chunk's length must be a multiple of 8, so 16
        // passes and 10 throws status 5; bytes passed earlier through update are not counted here.
        if ((algorithmId == 2 || algorithmId == 1) && inLength % 8 != 0) {
            CryptoStatusException.throwStatus3((short) 5);
        }
        mac.update(inBuff, inOffset, inLength);
        // The tag is getMacSize bytes, which is macBits / 8: 4 for the 32-bit ids, 8 for the
        // 64-bit ids and 16 for id 18, and that count is returned.
        short sigBytes = (short) mac.doFinal(sigBuff, sigOffset);
        mac.reset();
        return sigBytes;
    }

    @Override
    public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLength) throws CryptoStatusException {
        if (!initialized) {
            CryptoStatusException.throwStatus3((short) 4);
        }
        if ((algorithmId == 2 || algorithmId == 1) && inLength % 8 != 0) {
            CryptoStatusException.throwStatus3((short) 5);
        }
        mac.update(inBuff, inOffset, inLength);
        // The scratch buffer is sized from macBits, so it matches the tag that doFinal writes.
        byte[] calcSignature = BufferFactory.allocate((short) (macBits / 8), (byte) 1);
        mac.doFinal(calcSignature, 0);
        mac.reset();
        // Only as many bytes as the computed tag are compared at sigOffset, and a result of 0
        // means a match.
        if (ByteUtils.compareBytes(calcSignature, (short) 0, sigBuff, sigOffset, (short) calcSignature.length) == 0) {
            return true;
        }
        return false;
    }

    public byte algorithmId;
    public short macBits;
    /**
     * Set by init and initWithIv and checked by every operation that uses mac.
     */
    public boolean initialized;
    public BlockCipherPadding padding;
    public Mac mac;
}
