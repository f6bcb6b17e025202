package com.assaabloy.seos.access.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** An AES encryption key and an AES MAC key used together in a session. */
public final class SymmetricKeyPair {
    private final Key encryptionKey;
    private final Key macKey;

    public SymmetricKeyPair(byte[] encryptionKey, byte[] macKey) {
        this.encryptionKey = new Key(encryptionKey);
        this.macKey = new Key(macKey);
    }

    public Key encryptionKey() {
        return encryptionKey;
    }

    public Key macKey() {
        return macKey;
    }

    /** One AES key. */
    public static final class Key {
        private final byte[] value;

        Key(byte[] value) {
            this.value = Arrays.copyOf(value, value.length);
        }

        /** AES-CMAC (NIST SP 800-38B) of data: 16 bytes. */
        public byte[] cmac(byte[] data) {
            CMac mac = new CMac(new AESEngine());
            mac.init(new KeyParameter(value));
            mac.update(data, 0, data.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            return out;
        }
    }
}
