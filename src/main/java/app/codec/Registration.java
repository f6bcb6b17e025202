/*
 * Adds the BouncyCastle provider only when no provider of that name is present, then sets
 * registered; the lock keeps two concurrent callers from both adding it.
 */
package app.codec;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Registers the BouncyCastle security provider once in the process. */
final class Registration {
    static volatile boolean registered = false;

    private Registration() {
    }

    static synchronized void register() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        registered = true;
    }
}
