/*
 * Runs legacy BLE scanning through BluetoothAdapter.startLeScan and ties it to the screen state:
 * screen-on resumes scanning at once and screen-off suspends it through the ScanController base.
 * Each advertisement reaches LeScanListener. Its service UUID is parsed from the raw record and
 * compared against the configured lock service UUIDs. Every match posts a task on the executor
 * that wraps the data in a pooled packet, dispatches it and recycles it. The reader-presence
 * callbacks are left empty, so scanning does not react to readers appearing or going.
 */
package app.codec;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legacy BLE scanner that follows the screen on/off state.
 */
@TargetApi(18)
public class BleScanner extends ScanController implements ScreenOnOffReceiver.ScreenOnOffListener {

    private static final Logger LOG = LoggerFactory.getLogger(BleScanner.class);

    private final BluetoothAdapter.LeScanCallback scanCallback;
    private final ScreenOnOffReceiver screenReceiver;

    public BleScanner(final Context context,
                      final TaskQueue bleHandler,
                      final ScanResultListener listener,
                      final ScanPolicy scanPolicy) {
        super(context, bleHandler, listener, scanPolicy);
        scanCallback = new LeScanListener();
        // The receiver is built with this scanner as its listener; it is registered only through
        // resetScreenReceiver.
        screenReceiver = new ScreenOnOffReceiver(this, context);

    }

    @Override
    public void onFirstReader() {
        // Do nothing
    }

    @Override
    public void onNoReaders() {
        // Do nothing
    }

    @Override
    public void onConnectableReaders() {
        // Do nothing
    }

    @Override
    public void onNoConnectableReaders() {
        // Do nothing
    }

    @Override
    public void resetScreenReceiver() {
        super.resetScreenReceiver();
        // Unregistering first keeps a repeated reset from registering the same receiver twice.
        screenReceiver.unRegister();
        screenReceiver.register();
    }

    @Override
    public void onScreenOn() {
        // A delay of 0 asks the base class to resume scanning without waiting.
        resumeScanning(0L);
    }

    @Override
    public void onScreenOff() {
        suspendScanning();
    }

    @Override
    public void pauseScanning() {
        screenReceiver.unRegister();
    }

    @Override
    public void stopScanning() {
        screenReceiver.unRegister();
    }

    @Override
    public boolean shouldScan() {
        // True only when started, Bluetooth is on and no scan is already running, so a second
        // startLeScan is not issued on top of an active one.
        return isStarted() && isBluetoothEnabled()
                && !isScanning();
    }

    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        UUID scannedService = ScanRecordParser.parseServiceUuid(scanRecord);
        // Time since boot in milliseconds, taken on the callback thread before posting, so it
        // marks when the advertisement arrived rather than when the task runs.
        long timestampNanos = SystemClock.elapsedRealtime();

        // Check if the scanned service matches any defined Lock Service
        for (UuidPair uuidPair : bleConfiguration.lockServiceCodeUuids().values()) {
            // A record whose UUID matches several pairs posts one dispatch per match; a record
            // with no parsable or matching UUID is dropped, since equals(null) is false.
            if (uuidPair.getServiceUuid().equals(scannedService)) {
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The packet comes from a pool and is recycled right after dispatch,
                            // so dispatchConnection must not hold on to it.
                            PooledPacket packet = PooledPacket.obtain(
                                    device.getAddress(), rssi, scanRecord, timestampNanos);
                            dispatchConnection(packet);
                            packet.recycle();
                        } catch (SecurityException e) {
                            // Ignored
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean startScan() throws SecurityException {
        try {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            // Returns whether the adapter accepted the callback; a null adapter or any thrown
            // exception ends in false below.
            return bluetoothAdapter.startLeScan(scanCallback);
        } catch (SecurityException e) {
            // Ignored
        } catch (Exception e) {
            // Ignored
        }
        return false;
    }

    @Override
    public boolean stopScan() {
        try {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        } catch (Exception e) {
            // Stopping reports success even when the adapter is null or stopLeScan throws.
            return true;
        }
        return true;
    }

    private class LeScanListener implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Forwards to the outer scanner so matching and dispatch stay in one place.
            BleScanner.this.handleScanResult(device, rssi, scanRecord);
        }
    }
}
