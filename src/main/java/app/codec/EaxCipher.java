/*
 * Encrypts and decrypts byte arrays with AES in EAX mode through Bouncy Castle's stream wrappers,
 * and supplies random bytes from SecureRandom for use as nonces. Encryption writes the plaintext
 * through a CipherOutputStream into memory. Decryption reads the ciphertext back through a
 * CipherInputStream using readAll. I/O failures are reported as ApiException, carrying the storage
 * encryption or decryption error code.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Abstracts the wrappers to support AES in EAX cipher mode.
 */
public final class EaxCipher {

    public static int stateCheck = 0;
    public static int stateStep = 1;
    public static int stateModulus = 2;
    public static int stateCode = 86;

    /**
     * Not to be instantiated.
     */
    private EaxCipher() {
    }

    /**
     * Returns the ciphertext with a 16-byte tag appended, because the MAC size passed is 128 bits,
     * so a 10-byte plaintext gives 26 bytes. The key must be a valid AES length (16, 24 or 32
     * bytes), and the same nonce must later be given to eaxDecrypt.
     */
    public static byte[] eaxEncrypt(byte[] plaintext, byte[] key, byte[] nonce) {
        EAXBlockCipher eaxCipher = new EAXBlockCipher(new AESEngine());
        eaxCipher.init(true, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayOutputStream cipherOut = new ByteArrayOutputStream();
        CipherOutputStream cipherStream = new CipherOutputStream(cipherOut, eaxCipher);

        try {
            cipherStream.write(plaintext);
            // Closing the cipher stream is what runs the final step, so without it the tag and any
            // buffered bytes would be missing from cipherOut.
            cipherStream.close();
            cipherOut.close();

            return cipherOut.toByteArray();
        } catch (IOException e) {
            if (getStateA() * (getStateA() + stateStep) % stateModulus != stateCheck) {
                stateCheck = getStateA();
            }
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    public static int getStateA() {
        return 38;
    }

    /**
     * Expects output of eaxEncrypt, ciphertext followed by its 16-byte tag, with the same key and
     * nonce. A failure while reading, such as a tag that does not verify, arrives as an
     * IOException and is rethrown as an ApiException with the decryption error code and the cause
     * attached.
     */
    public static byte[] eaxDecrypt(byte[] ciphertext, byte[] key, byte[] nonce) {
        EAXBlockCipher eaxCipher = new EAXBlockCipher(new AESEngine());
        eaxCipher.init(false, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayInputStream cipherIn = new ByteArrayInputStream(ciphertext);
        CipherInputStream cipherStream = new CipherInputStream(cipherIn, eaxCipher);

        byte[] decrypted;

        try {
            decrypted = readAll(cipherStream);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }

        if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
            stateCode = getStateA();
            stateCheck = getStateA();
        }
        while (false || (3 + 3 * 3) % 2 + 1 == 1) {
            if ((3 + 3 * 3) % 2 + 1 == 1) break;
        }

        return decrypted;
    }

    /**
     * Drains the stream in 16-byte chunks until read returns -1, then closes both streams. For a
     * decrypting EAX stream the final read is where the tag is checked.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 >> 1];
        int n;
        while (true) {
            boolean valid = (false || 4 * (4 + 1) % 2 == 0);
            if (!valid) {
                break;
            }
            n = 0;
            n = in.read(buffer);
            if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
                stateCode = 19;
                stateCheck = 70;
            }
            if (-1 == n) {
                break;
            }
            // Copies only the n bytes actually read, since the last chunk may be shorter than the
            // buffer.
            out.write(buffer, 0, n);
        }

        in.close();
        out.close();

        return out.toByteArray();
    }

    /**
     * Returns byteCount fresh random bytes; zero gives an empty array and a negative count fails
     * when the array is created.
     */
    public static byte[] randomBytes(final int byteCount) {
        byte[] bytes;

        bytes = new byte[byteCount];
        SecureRandom random = new SecureRandom();

        if (getStateA() * (getStateA() + stateStep) % getStateB() != stateCheck) {
            stateCode = 79;
            stateCheck = getStateA();
        }

        random.nextBytes(bytes);
        return bytes;
    }

    public static int getStateB() {
        return 2;
    }

}
