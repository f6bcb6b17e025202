package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES-CBC with ciphertext stealing for data that does not fill whole blocks.
 */
public abstract class AesCtsCipher {

    public final static byte[] defaultKey;

    public final static int blockSize = 16;
    private final static int keySize = 16;

    static {
        String stringVal = StringDecoder.decodeTriple("", '\u00b5', '\u00c6', '\u0002');
        defaultKey = HexUtils.toBytes(stringVal);
    }

    public byte[] encrypt(byte[] data) {

        int remainder = data.length % blockSize;
        // Whole blocks need no ciphertext stealing
        if (remainder == 0) {
            return processBlocks(data, true);
        }

        byte[] padded = data;
        if (data.length % blockSize != 0) {
            padded = Arrays.copyOf(data, (((data.length - 1) / blockSize) + 1) * blockSize);
        }
        byte[] cipher = processBlocks(padded, true);

        // Index of the last full block of the input
        int blockNr = (data.length / blockSize) - 1;

        byte[] tempBlock = new byte[blockSize];
        int lastBlockStart = cipher.length - blockSize;

        int copyFrom = 0;

        // Copy the last ciphertext block
        for (int k = lastBlockStart; k < lastBlockStart + blockSize; k++) {
            tempBlock[copyFrom++] = cipher[k];
        }

        int stolenBlockStart = (blockNr * blockSize) + remainder;
        int i = 0;

        // Move it right behind the truncated second-to-last block and clear the copy
        for (int j = stolenBlockStart; j < stolenBlockStart + blockSize; j++) {
            cipher[j] = tempBlock[i++];
            tempBlock[i-1] = 0;
        }

        return Arrays.copyOf(cipher, data.length);
    }

    public byte[] decrypt(byte[] data) {
        int remainder = data.length % blockSize;
        // Whole blocks need no ciphertext stealing
        if (remainder == 0) {
            return processBlocks(data, false);
        }

        byte[] tailDecrypted;

        byte[] lowerLevelDecrypt = processBlocks(Arrays.copyOfRange(data, data.length - blockSize, data.length), false);

        tailDecrypted = Arrays.copyOf(lowerLevelDecrypt, remainder);
        byte[] tailTmp = Arrays.copyOfRange(lowerLevelDecrypt, remainder, lowerLevelDecrypt.length);

        FluentOutputStream cipherMiddle = new FluentOutputStream();
            lowerLevelDecrypt = processBlocks(cipherMiddle.write(Arrays.copyOf(data, data.length - blockSize)).write(tailTmp).toByteArray(), false);

        byte[] beforeTail = Arrays.copyOfRange(data, data.length - blockSize - remainder, data.length - blockSize);
        for (int i = 0; i < beforeTail.length; i++) {
            beforeTail[i] = (byte) (beforeTail[i] ^ tailDecrypted[i]);
        }

        byte[] full = new FluentOutputStream()
                .write(lowerLevelDecrypt)
                .write(beforeTail)
                .toByteArray();

        return full;
    }

    private byte[] processBlocks(byte[] data, boolean encrypt) {

        BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));

        final byte[] key = getKey();
        // Only the dedicated subclass may work with the built-in default key
        if (Arrays.equals(defaultKey, key) && !(this instanceof KeyedAesCipher)) {
            throw new SecurityException(StringDecoder.decodeTriple("", '\u00a4', '\u0015', '\u0002'));
        }

        cipher.init(encrypt, new KeyParameter(key));

        final byte[] result;
        try {
            result = runCipher(cipher, data);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            // Drop the key from the cipher and from memory
            cipher.init(true, new KeyParameter(new byte[keySize]));
            Arrays.fill(key, (byte) 0);
        }

        return result;
    }

    public static int getGuardValue() {
        return 98;
    }

    private static byte[] runCipher(BufferedBlockCipher cipher, byte[] data) throws InvalidCipherTextException {
        byte[] buffer = new byte[cipher.getOutputSize(data.length)];

        int length = cipher.processBytes(data, 0, data.length, buffer, 0);
        length += cipher.doFinal(buffer, length);

        return Arrays.copyOf(buffer, length);
    }

    public abstract byte[] getKey();
    public abstract void resetKey();
}
