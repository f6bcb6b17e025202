/*
 * Freezes a reader's signal readings at one moment: the constructor takes the values, and the
 * accessors return them in place of Reader's own getters. Only the address, the name and the given
 * reader's source reach the base class. The reader itself is not kept.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** A reader as it was at one moment: its signal values are fixed when taken. */
public class ScanRecord extends Reader {
    private final int rssi;
    private final int rawRssi;
    private final long lastScanTimeStamp;
    private final Movement movement;
    private final Collection<Long> scanHistory;

    public ScanRecord(int rssi, int rawRssi, long lastScanTimeStamp, String address, String name, Reader reader,
                      Movement movement, Collection<Long> scanHistory) {
        super(address, name, reader.getSource());
        this.rssi = rssi;
        this.rawRssi = rawRssi;
        this.lastScanTimeStamp = lastScanTimeStamp;
        this.movement = movement;
        // The history is copied before it is wrapped, so later changes to the caller's collection
        // do not show here and callers cannot change this one. A null history throws
        // NullPointerException.
        this.scanHistory = Collections.unmodifiableList(new ArrayList<>(scanHistory));
    }

    @Override
    public int rssi() {
        return rssi;
    }

    @Override
    public int rawRssi() {
        return rawRssi;
    }

    @Override
    public long lastScanTimeStamp() {
        return lastScanTimeStamp;
    }

    @Override
    public Collection<Long> scanHistory() {
        return scanHistory;
    }

    @Override
    public Movement getMovement() {
        return movement;
    }
}
