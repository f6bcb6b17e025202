/*
 * Keeps one reader's signal state under its own lock. Each reading updates the raw value and the
 * time, passes through the SignalFilter to give the average, and appends its time to a short
 * history that the getters read back.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

/** Signal strength of one reader: filtered average, last raw reading and the times it was seen. */
public class RssiAverager {
    private static final int HISTORY_SIZE = 10;

    private final SignalFilter filter;
    private final ArrayDeque<Long> history = new ArrayDeque<>();
    /**
     * MIN_VALUE marks that no reading has arrived yet, so such a reader ranks last by priority.
     */
    private int average = Integer.MIN_VALUE;
    private int rawRssi = Integer.MIN_VALUE;
    private long timestamp = Long.MIN_VALUE;

    public RssiAverager(SignalFilter filter) {
        this.filter = filter;
    }

    public synchronized void addReading(int rssi, long time, RssiSensitivity sensitivity) {
        rawRssi = rssi;
        timestamp = time;
        average = filter.filter(rssi, time, sensitivity);
        history.addLast(time);
        // Keeps only the 10 latest times, so the 11th reading drops the first.
        while (history.size() > HISTORY_SIZE) {
            history.removeFirst();
        }
    }

    public synchronized int getAverage() {
        return average;
    }

    /** Readers with a stronger averaged signal come first. */
    public synchronized int getPriority() {
        return average;
    }

    public synchronized long getTimestamp() {
        return timestamp;
    }

    public int getRssi() {
        return getAverage();
    }

    public synchronized int getRawRssi() {
        return rawRssi;
    }

    public long getLastScanTimeStamp() {
        return getTimestamp();
    }

    public synchronized Collection<Long> getScanHistory() {
        // Returns a copy so callers can iterate while readings keep arriving.
        return new ArrayList<>(history);
    }
}
