/*
 * Adapts a BLE reader so that its RSSI values, last scan time, scan history and movement are read
 * from the scan data and movement state kept by the base class, while the profile version comes
 * from its source. toScanRecord gathers these values, the address, the name and the reader itself
 * into one ScanRecord.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.Collection;

/**
 * {@link Reader} whose signal values and movement are taken from its current
 * scan data.
 */
public class BleScanReader extends Reader {
    private static final int maxAttempts = 5;
    private int lastReportedRssi = Integer.MIN_VALUE;

    public BleScanReader(String address, String uniqueId, ReaderRecord config) {
        super(address, uniqueId, config);
    }

    /**
     * This constructor passes a SignalFilter to the base class, while the first one leaves the
     * filter to the base class.
     */
    public BleScanReader(String address, String uniqueId, ReaderRecord config, SignalFilter signalFilter) {
        super(address, uniqueId, config, signalFilter);
    }

    @Override
    public int rssi() {
        // Each getter reads the current scan data on every call, so no values are cached in this
        // class.
        return getScanData().getRssi();
    }

    @Override
    public int rawRssi() {
        return getScanData().getRawRssi();
    }

    @Override
    public long lastScanTimeStamp() {
        return getScanData().getLastScanTimeStamp();
    }

    @Override
    public Collection<Long> scanHistory() {
        return getScanData().getScanHistory();
    }

    @Override
    public Movement getMovement() {
        return getMovementState();
    }

    public CommunicationProfileVersion getProfileVersion() {
        return getSource().getProfileVersion();
    }

    public ScanRecord toScanRecord() {
        // The record holds this reader next to a copy of its current values.
        return new ScanRecord(getScanData().getRssi(), getScanData().getRawRssi(),
                getScanData().getLastScanTimeStamp(), address(), getName(), this, getMovementState(),
                getScanData().getScanHistory());
    }

}
