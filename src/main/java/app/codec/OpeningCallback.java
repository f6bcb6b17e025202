/*
 * Single-method callback taking a non-null reader and opening type plus an unlocked flag.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import org.jetbrains.annotations.NotNull;

public interface OpeningCallback {
    void run(@NotNull Reader reader, @NotNull OpeningType openingType, boolean unlocked);
}
