/*
 * Supplies a CardSession through loadConfig, declared never to return null.
 */
package app.codec;

import org.jetbrains.annotations.NotNull;

public interface KeyProvider {
    @NotNull
    CardSession loadConfig();
}
