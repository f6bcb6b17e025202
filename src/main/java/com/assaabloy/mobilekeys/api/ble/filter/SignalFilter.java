package com.assaabloy.mobilekeys.api.ble.filter;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

/** Smooths a stream of signal strength readings. */
public interface SignalFilter {
    /** Adds a reading taken at {@code timeMillis} and returns the filtered value. */
    int filter(int rssi, long timeMillis, RssiSensitivity sensitivity);
}
