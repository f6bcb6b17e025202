/*
 * Runs the platform LE scan with one service-UUID filter per lock service in the BLE
 * configuration, then checks each result against those services again before use. Accepted results
 * and scan failures are posted to the executor, where a pooled packet is built, dispatched and
 * recycled. The scan mode follows the reader callbacks, and changing it while scanning restarts
 * the scan so the new settings apply. startScan returns false when there is no adapter or
 * Bluetooth is off.
 */
package app.codec;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scanner on the platform's LE scanner, filtered on the lock services' UUIDs. It scans balanced while no
 * reader is around and at low latency while readers are in range.
 */
@TargetApi(21)
public class LeScanController extends ScanController {

    /**
     * Kept between scans, so a restart or a later startScan uses the mode last chosen by the
     * reader callbacks.
     */
    private int scanMode = ScanSettings.SCAN_MODE_BALANCED;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results come only with a report delay; buildSettings sets 0, so results
            // normally arrive one by one through onScanResult.
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    LeScanController.this.onScanFailed(errorCode);
                }
            });
        }
    };

    public LeScanController(Context context, TaskQueue bleHandler, ScanResultListener listener, ScanPolicy scanPolicy) {
        super(context, bleHandler, listener, scanPolicy);
    }

    public ScanSettings.Builder buildSettings(int scanMode) {
        return new ScanSettings.Builder().setScanMode(scanMode).setReportDelay(0L);
    }

    private List<ScanFilter> buildFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        // An empty lock service map gives an empty filter list, which the platform scanner treats
        // as no filtering; handleResult still drops results that are not lock services.
        for (UuidPair pair : bleConfiguration.lockServiceCodeUuids().values()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(pair.getServiceUuid())).build());
        }
        return filters;
    }

    private boolean isLockService(UUID service) {
        for (UuidPair pair : bleConfiguration.lockServiceCodeUuids().values()) {
            if (pair.getServiceUuid().equals(service)) {
                return true;
            }
        }
        return false;
    }

    private void handleResult(ScanResult result) {
        // Results without a scan record are dropped, and the record's parsed service UUID must
        // match a lock service, even though the filters already asked for those services.
        final byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        if (record == null || !isLockService(ScanRecordParser.parseServiceUuid(record))) {
            return;
        }
        final String address = result.getDevice().getAddress();
        final int rssi = result.getRssi();
        // The timestamp is nanoseconds since boot, turned into milliseconds: 5_000_000_000 ns
        // gives 5000.
        final long timeMillis = result.getTimestampNanos() / 1_000_000L;
        executor.post(new Runnable() {
            @Override
            public void run() {
                // The packet comes from a pool and goes back right after dispatch, so anything
                // dispatchConnection keeps from it must be copied before it returns.
                PooledPacket packet = PooledPacket.obtain(address, rssi, record, timeMillis);
                dispatchConnection(packet);
                packet.recycle();
            }
        });
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        // Null when there is no adapter or it is off; startScan then returns false, while stopScan
        // does nothing yet still returns true.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    @Override
    public boolean startScan() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            return false;
        }
        scanner.startScan(buildFilters(), buildSettings(scanMode).build(), scanCallback);
        return true;
    }

    @Override
    public boolean stopScan() throws SecurityException {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        return true;
    }

    private void setScanMode(int mode) {
        // Setting the current mode again does nothing, so repeated onFirstReader or onNoReaders
        // calls never restart the scan.
        if (scanMode != mode) {
            scanMode = mode;
            if (isScanning()) {
                restartScan();
            }
        }
    }

    /** First reader seen: scan at low latency. */
    @Override
    public void onFirstReader() {
        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    /** No reader left: back to balanced scanning. */
    @Override
    public void onNoReaders() {
        setScanMode(ScanSettings.SCAN_MODE_BALANCED);
    }

    @Override
    public void onConnectableReaders() {
        // Connectable readers concern the peripheral side only.
    }

    @Override
    public void onNoConnectableReaders() {
        // Connectable readers concern the peripheral side only.
    }
}
