/*
 * Tracks one BLE reader seen in scans. Each packet passed to update replaces the source record and
 * display name, then feeds its RSSI through the averaging filter, and the smoothed value drives
 * the movement estimate. Equality and hashing use only the device address, and the removal flag,
 * once set, is never cleared here.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

public class BleReaderDevice extends Device {

    private static final int movementThreshold = 15;
    public ReaderRecord source;
    private final RssiAverager rssiFilter;
    private boolean removalPending = false;
    private Movement movement = Movement.STATIC;
    /**
     * The minimum-int start makes the first negative average, e.g. -60, give a delta of
     * 2147483588, so the first sample always reports TOWARDS and sets the baseline.
     */
    private int lastRssi = Integer.MIN_VALUE;

    public BleReaderDevice(String address, String displayName, ReaderRecord source) {
        // Uses an AmnesiacArmaSignalFilter as the default signal filter behind the averager.
        this(address, displayName, source, new AmnesiacArmaSignalFilter(0.6, 2000L));
    }

    public BleReaderDevice(String address, String displayName, ReaderRecord source, SignalFilter signalFilter) {
        super(address, displayName);
        this.source = source;
        this.rssiFilter = new RssiAverager(signalFilter);
    }

    public ReaderRecord getSource() {
        return source;
    }

    public RssiAverager getRssiFilter() {
        return rssiFilter;
    }

    public Movement getMovement() {
        return movement;
    }

    public void addSample(int rssi, long time, RssiSensitivity rssiSensitivity) {
        // Only negative values are valid RSSI readings
        if (rssi < 0) {
            rssiFilter.addReading(rssi, time, rssiSensitivity);
            updateMovement(rssiFilter.getAverage());
        }
    }

    public void update(PooledPacket read, ReaderRecord source, RssiSensitivity rssiSensitivity) {
        final int rssi = read.getCode();
        final long time = read.getTimestamp();

        this.source = source;
        setName(source.getLabel());

        addSample(rssi, time, rssiSensitivity);
    }

    private void updateMovement(int average) {
        // The baseline moves only when the threshold is crossed, so slow drift adds up: baseline
        // -70, average -54 gives delta 16, TOWARDS, new baseline -54; a later -60 gives -6,
        // STATIC, baseline kept.
        final int delta = average - lastRssi;
        if (delta > movementThreshold) {
            movement = Movement.TOWARDS;
            lastRssi = average;
        } else if (delta < -movementThreshold) {
            movement = Movement.AWAY;
            lastRssi = average;
        } else {
            movement = Movement.STATIC;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleReaderDevice)) return false;

        BleReaderDevice that = (BleReaderDevice) o;

        // Only the address counts, so updates that carry a different source record still match the
        // same device in hashed collections.
        return super.address().equals(that.address());
    }

    @Override
    public int hashCode() {
        return address().hashCode();
    }

    public boolean isRemovalPending() {
        return removalPending;
    }

    public void markForRemoval() {
        removalPending = true;
    }

}
