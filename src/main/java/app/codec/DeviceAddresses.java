package app.codec;

import com.assaabloy.mobilekeys.api.ble.Device;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceAddresses {

    @NotNull
    public static final String addressOf(@Nullable Device device) {
        String address;
        if (device != null) {
            address = device.address();
            if (address != null) {
                return address;
            }
        }

        address = StringDecoder.decodeChars("", 'E', '\u0001');
        return address;
    }
}
