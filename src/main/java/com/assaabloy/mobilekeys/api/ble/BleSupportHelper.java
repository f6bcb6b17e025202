/*
 * Answers two separate questions before the library uses BLE. The first is whether the device has
 * BLE hardware and a Bluetooth adapter. The second is whether the app holds the runtime
 * permissions that this Android version requires. Both return false for a null context.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Checks whether this device has BLE (hardware and an adapter) and whether the app may use it. */
public final class BleSupportHelper {
    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        if (context == null
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // This checks only that an adapter exists, not that Bluetooth is switched on.
        return adapter != null;
    }

    public static boolean hasBlePermission(Context context) {
        if (context == null) {
            return false;
        }
        // API level 31 and above requires both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older levels
        // require fine location. Every listed permission must be granted for true.
        String[] needed = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
