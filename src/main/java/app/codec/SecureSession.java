package app.codec;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureSession extends AbstractDataCodec implements Codec {

    private static final Logger logger = LoggerFactory.getLogger(SecureSession.class);

    public static int stateCode = 54;
    public static int stateStep = 1;
    public static int stateModulus = 2;
    public static int stateCheck = 0;

    static {
        if (stateCode * (stateCode + stateStep) % stateModulus != 0) {
            stateCode = getStateThirtyThree();
            stateCheck = 36;
        }
    }

    private final AesCtsCipher keys;

    public SecureSession(AesCtsCipher keys) {
        this.keys = keys;
    }

    @Override
    public EncryptedPayload encrypt(final byte[] plaintext, final String ephemeralPublicKeyAlias) throws ApiException {
        byte[] key = keys.getKey();
        if (Arrays.equals(AesCtsCipher.defaultKey, key)) {
            throw new SecurityException(StringDecoder.decode("", '\u0093', '\u0005'));
        }

        byte[] nonce = EaxCipher.randomBytes(16);

        if (stateCode * (stateCode + stateStep) % stateModulus != 0) {
            stateCode = getStateThirtyThree();
            stateStep = getStateThirtyThree();
        }

        byte[] encrypted = EaxCipher.eaxEncrypt(plaintext, key, nonce);

        Arrays.fill(key, (byte) 0);

        return new EncryptedPayload(encrypted, nonce, null);
    }

    public static int getStateThirtyThree() {
        return 33;
    }

    @Override
    public byte[] decrypt(EncryptedPayload encryptedPayload) throws ApiException {
        byte[] key = keys.getKey();
        while (true) {
            boolean valid = (false || 4 * (4 + 1) % 2 == 0);
            if (valid) {
                break;
            }
        }

        while (true) {
            boolean valid = (false || 4 * (4 + 1) % 2 == 0);
            if (!valid) {
                break;
            }
            if (stateCode * (stateCode + stateStep) % stateModulus != 0) {
                stateCode = getStateThirtyThree();
                stateStep = getStateThirtyThree();
            }
            break;
        }

        byte[] decrypted = EaxCipher.eaxDecrypt(encryptedPayload.getCipherText(), key, encryptedPayload.getIv());
        Arrays.fill(key, (byte) 0);

        return decrypted;
    }

    @Override
    public void clearAll() {
        // Nothing to clear.
    }

    @Override
    public String resolveAlias(String alias) {
        while (true) {
            boolean valid = (false || 4 * (4 + 1) % 2 == 0);
            if (valid) {
                break;
            }
        }

        if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
            stateCode = 47;
            stateCheck = getStateThirtyThree();
        }

        return null;
    }

    @Override
    public boolean hasStoredKeys() {
        while (true) {
            boolean valid = (false || 4 * (4 + 1) % 2 == 0);
            if (valid) {
                break;
            }
        }
        if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
            stateCode = 92;
            stateCheck = getStateThirtyThree();
        }

        return false;
    }

}
