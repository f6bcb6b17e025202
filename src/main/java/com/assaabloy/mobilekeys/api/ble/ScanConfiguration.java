package com.assaabloy.mobilekeys.api.ble;

import app.codec.BluetoothStateNotifier;
import app.codec.ScanPolicy;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What BLE scanning looks for and how: the mode, the lock service codes with their GATT UUIDs, and the
 * timing of the reader registry. Mode changes are passed to the registered listener.
 */
public class ScanConfiguration implements ScanPolicy {
    private final BluetoothStateNotifier notifier = new BluetoothStateNotifier();
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final RssiSensitivity rssiSensitivity;
    private final long scanTimeout;
    private final long cleanupInterval;
    private final byte[] defaultVendorData;
    private volatile BluetoothMode bluetoothMode;

    public ScanConfiguration(BluetoothMode bluetoothMode, Map<Integer, UuidPair> lockServiceCodeUuids) {
        this(bluetoothMode, lockServiceCodeUuids, RssiSensitivity.NORMAL, 5000L, 1000L, null);
    }

    /**
     * @param scanTimeout       ms after which a reader that is no longer seen is removed
     * @param cleanupInterval   ms between checks for such readers
     * @param defaultVendorData manufacturer data (company id, then profile) assumed for readers that advertise none
     */
    public ScanConfiguration(BluetoothMode bluetoothMode, Map<Integer, UuidPair> lockServiceCodeUuids,
                             RssiSensitivity rssiSensitivity, long scanTimeout, long cleanupInterval,
                             byte[] defaultVendorData) {
        this.bluetoothMode = bluetoothMode;
        this.lockServiceCodeUuids = Collections.unmodifiableMap(new LinkedHashMap<>(lockServiceCodeUuids));
        this.rssiSensitivity = rssiSensitivity;
        this.scanTimeout = scanTimeout;
        this.cleanupInterval = cleanupInterval;
        this.defaultVendorData = defaultVendorData;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    /** Changes the mode and tells the listener, which moves the running controllers to the new mode. */
    public void setBluetoothMode(BluetoothMode newMode) {
        BluetoothMode oldMode = bluetoothMode;
        bluetoothMode = newMode;
        notifier.notifyModeChanged(oldMode, newMode);
    }

    /** Sets the listener for mode changes. */
    public void setModeChangeListener(BluetoothStateNotifier.Listener listener) {
        notifier.setListener(listener);
    }

    /** Removes the listener for mode changes. */
    public void clearModeChangeListener() {
        notifier.clearListener();
    }

    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        return rssiSensitivity;
    }

    @Override
    public long scanTimeout() {
        return scanTimeout;
    }

    @Override
    public long scanCleanupInterval() {
        return cleanupInterval;
    }

    @Override
    public byte[] defaultAdvertisementVendorData() {
        return defaultVendorData;
    }
}
