package com.assaabloy.mobilekeys.api.ble.filter;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

/**
 * Moving average that forgets: value += coefficient * (reading - value), restarting from the reading
 * when the previous reading is older than {@code memoryMillis}.
 */
public class AmnesiacArmaSignalFilter implements SignalFilter {
    private final double coefficient;
    private final long memoryMillis;
    private double value;
    private long lastTime = Long.MIN_VALUE;

    public AmnesiacArmaSignalFilter(double coefficient, long memoryMillis) {
        this.coefficient = coefficient;
        this.memoryMillis = memoryMillis;
    }

    @Override
    public synchronized int filter(int rssi, long timeMillis, RssiSensitivity sensitivity) {
        if (lastTime == Long.MIN_VALUE || timeMillis - lastTime > memoryMillis) {
            value = rssi;
        } else {
            double weight = sensitivity == null ? coefficient : coefficient * sensitivity.weight();
            value += Math.min(1.0, weight) * (rssi - value);
        }
        lastTime = timeMillis;
        return (int) Math.round(value);
    }
}
