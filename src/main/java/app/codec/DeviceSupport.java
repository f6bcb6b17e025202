package app.codec;

import android.content.Context;
import android.content.pm.PackageManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

/** A device is supported when it can open readers over BLE or by NFC card emulation. */
final class DeviceSupport {
    private DeviceSupport() {
    }

    static boolean isSupported(Context context) {
        return BleSupportHelper.supportsBle(context)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }
}
