/*
 * Collects what the BLE session code reports as one opening session runs: log lines, byte counts,
 * the end of transmission, the timeout kind and the last state. These can be read back afterwards.
 * All methods except getAction are synchronized on the report, so callbacks writing on one thread
 * and a reader on another see whole updates.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.os.SystemClock;

import app.codec.EndOfTransmission;
import app.codec.TimeoutKind;

import java.util.ArrayList;
import java.util.List;

/** Record of one opening session: what happened, bytes exchanged, and how it ended. */
public class BleSessionReport {
    private final OpeningTriggerAction action;
    /**
     * elapsedRealtime counts from boot, including deep sleep, so a duration does not change when
     * the user sets the wall clock.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private final List<String> events = new ArrayList<>();
    private int bytesSent;
    private int bytesReceived;
    private EndOfTransmission endOfTransmission;
    private TimeoutKind timeout;
    private SessionState lastState = SessionState.CLOSED;
    /**
     * The value -1 means the session is still open; onClose sets the real end time.
     */
    private long endTime = -1;

    public BleSessionReport(OpeningTriggerAction action) {
        this.action = action;
    }

    public synchronized void logEvent(String event) {
        events.add(event);
    }

    /**
     * A null fragment counts as zero bytes.
     */
    public synchronized void sendingFragment(byte[] data) {
        bytesSent += data == null ? 0 : data.length;
    }

    public synchronized void fragmentReceived(byte[] data) {
        bytesReceived += data == null ? 0 : data.length;
    }

    public synchronized void onEotReceived(EndOfTransmission eot) {
        endOfTransmission = eot;
    }

    public synchronized void onTimeout(TimeoutKind kind) {
        timeout = kind;
    }

    public synchronized void onDisconnect(SessionState state) {
        lastState = state;
    }

    public synchronized void onClose() {
        // Only the first close is recorded, so repeated close calls do not stretch the duration.
        if (endTime < 0) {
            endTime = SystemClock.elapsedRealtime();
        }
    }

    public OpeningTriggerAction getAction() {
        return action;
    }

    /**
     * This returns a copy, so callers cannot change the list or iterate it while the session adds
     * events.
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized int getBytesSent() {
        return bytesSent;
    }

    public synchronized int getBytesReceived() {
        return bytesReceived;
    }

    public synchronized EndOfTransmission getEndOfTransmission() {
        return endOfTransmission;
    }

    public synchronized TimeoutKind getTimeout() {
        return timeout;
    }

    public synchronized SessionState getLastState() {
        return lastState;
    }

    public synchronized boolean isClosed() {
        return endTime >= 0;
    }

    /** Milliseconds from the start of the session to its close (or to now while open). */
    public synchronized long getDuration() {
        // Example: started at 1000 ms and closed at 3500 ms gives 2500. While the session is open,
        // each call returns a larger value.
        return (endTime >= 0 ? endTime : SystemClock.elapsedRealtime()) - startTime;
    }
}
