/*
 * Presents a scanned reader's signal data and advertised capabilities on top of BleReaderDevice.
 * Every signal accessor reads the RssiAverager from getRssiFilter, so the smoothed value, raw
 * value, timestamp and history all come from one filter. The opening-type checks read the flags of
 * the reader's source record and treat a missing source or missing flags as no support.
 */
package com.assaabloy.mobilekeys.api.ble;

import app.codec.BleReaderDevice;
import app.codec.ProfileSettings;
import app.codec.ReaderRecord;
import app.codec.RssiAverager;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.Collection;

/** A reader found by scanning, with its advertised profile and its averaged signal. */
public class Reader extends BleReaderDevice {

    public Reader(String address, String uniqueId, ReaderRecord config) {
        super(address, uniqueId, config);
    }

    public Reader(String address, String uniqueId, ReaderRecord config, SignalFilter signalFilter) {
        super(address, uniqueId, config, signalFilter);
    }

    protected RssiAverager getScanData() {
        return getRssiFilter();
    }

    protected Movement getMovementState() {
        return super.getMovement();
    }

    public int rssi() {
        return getScanData().getRssi();
    }

    public int rawRssi() {
        return getScanData().getRawRssi();
    }

    public long lastScanTimeStamp() {
        return getScanData().getLastScanTimeStamp();
    }

    public Collection<Long> scanHistory() {
        return getScanData().getScanHistory();
    }

    public boolean isEnhancedTapSupported() {
        ProfileSettings profile = getSource() == null ? null : getSource().getFlags();
        return profile != null && profile.supportsOpeningType(OpeningType.ENHANCED_TAP);
    }

    /** An enhanced tap reader that does not take enhanced proximity openings prefers an NFC tap. */
    public boolean isNfcTapPreferred() {
        ProfileSettings profile = getSource() == null ? null : getSource().getFlags();
        // The profile is dereferenced only after isEnhancedTapSupported returns true, which needs
        // a non-null source and flags. A profile supporting ENHANCED_TAP but not
        // PROXIMITY_ENHANCED gives true; one supporting both gives false.
        return isEnhancedTapSupported() && !profile.supportsOpeningType(OpeningType.PROXIMITY_ENHANCED);
    }
}
