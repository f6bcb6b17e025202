/*
 * Adds a 60-second watchdog on top of LeScanController. Starting a scan arms the TimedQueue,
 * stopping disarms it, and when it fires onEvent restarts a scan that is still running and not
 * paused. Settings ask for aggressive matching and a callback for every matching advertisement.
 */
package app.codec;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggressive watchdog style scheduler.
 */
@TargetApi(24)
public class TimedScanner extends LeScanController implements EventSink<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(TimedScanner.class);
    private static final int TIMEOUT_MS = 60_000;
    private final TimedQueue<Object> watchdog;

    public TimedScanner(Context context,
                        TaskQueue bleHandler,
                        ScanResultListener listener,
                        ScanPolicy scanPolicy) {
        super(context, bleHandler, listener, scanPolicy);

        // The watchdog posts onto the same bleHandler as the scanner and reports back to this
        // object.
        watchdog = new TimedQueue<>(bleHandler, this, TIMEOUT_MS);
    }

    @Override
    public void stopScanning() {
        watchdog.stop();
        super.stopScanning();
    }

    @Override
    public boolean stopScan() throws SecurityException {
        watchdog.stop();
        return super.stopScan();
    }

    @Override
    public boolean startScan() {
        // The watchdog is armed even if the base start fails; onEvent checks isScanning, so such a
        // timeout does nothing.
        watchdog.start();
        return super.startScan();
    }

    @Override
    public ScanSettings.Builder buildSettings(int scanMode) {
        return super.buildSettings(scanMode)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    @Override
    public void onEvent(Object event) {
        // A paused or stopped scan is left alone, so a late watchdog event is ignored.
        if (!isPaused() && isScanning()) {
            restartScan();
        }
    }
}
