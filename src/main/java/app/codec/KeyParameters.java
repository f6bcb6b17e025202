package app.codec;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

/** A symmetric key that gives its block cipher engine and its parameters to the ciphers and MACs. */
public interface KeyParameters extends KeyHandle {
    CipherParameters getCipherParameters();

    void setKey(CipherParameters key);

    KeyGenerationParameters getKeyGenerationParameters(SecureRandom random);

    BlockCipher createEngine();
}
