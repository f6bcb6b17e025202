package app.codec;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Base of the BLE scanners. State changes run on the scanner's task queue; subclasses start and stop the
 * platform scan and hand what it finds to {@link #dispatchConnection}.
 */
public abstract class ScanController implements ScanLifecycle {
    /** Error reported to the listener when a scan could not be started (Bluetooth off, no permission). */
    public static final int ERROR_START_FAILED = -1;

    protected final Context context;
    protected final TaskQueue executor;
    protected final ScanResultListener listener;
    protected final ScanPolicy bleConfiguration;

    private volatile boolean started;
    private volatile boolean paused;
    private volatile boolean scanning;
    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startIfAllowed();
        }
    };

    public ScanController(Context context, TaskQueue bleHandler, ScanResultListener listener, ScanPolicy scanPolicy) {
        this.context = context;
        this.executor = bleHandler;
        this.listener = listener;
        this.bleConfiguration = scanPolicy;
    }

    public abstract boolean startScan() throws SecurityException;

    public abstract boolean stopScan() throws SecurityException;

    public void start() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                started = true;
                paused = false;
                resetScreenReceiver();
            }
        });
    }

    public void stop() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                started = false;
                paused = false;
                stopScanning();
                suspendScanning();
            }
        });
    }

    public void pause() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                paused = true;
                pauseScanning();
                suspendScanning();
            }
        });
    }

    /** Resumes a paused scanner; a scanner that was not started yet starts. */
    public void resume() {
        executor.post(new Runnable() {
            @Override
            public void run() {
                started = true;
                paused = false;
                resumeScanning(0L);
            }
        });
    }

    public boolean isActive() {
        return started && !paused;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Called when scanning starts; restarts the scan so the current screen state applies. */
    public void resetScreenReceiver() {
        suspendScanning();
        resumeScanning(0L);
    }

    /** Called when the scanner is paused: drops a pending scan start. */
    public void pauseScanning() {
        executor.remove(startTask);
    }

    /** Called when the scanner is stopped: drops a pending scan start. */
    public void stopScanning() {
        executor.remove(startTask);
    }

    public boolean shouldScan() {
        return isActive() && isBluetoothEnabled() && !isScanning();
    }

    /** Starts scanning after {@code delayMillis} if it should scan then. */
    public void resumeScanning(long delayMillis) {
        executor.remove(startTask);
        executor.postDelayed(startTask, delayMillis);
    }

    /** Stops the running scan, if any, and drops a pending start. */
    public void suspendScanning() {
        executor.remove(startTask);
        if (scanning) {
            scanning = false;
            try {
                stopScan();
            } catch (SecurityException e) {
                // The scan ends with the permission anyway.
            }
        }
    }

    public void restartScan() {
        suspendScanning();
        startIfAllowed();
    }

    private void startIfAllowed() {
        if (!shouldScan()) {
            return;
        }
        boolean ok;
        try {
            ok = startScan();
        } catch (SecurityException e) {
            ok = false;
        }
        scanning = ok;
        if (!ok) {
            listener.onScanError(ERROR_START_FAILED);
        }
    }

    /** The platform reported the scan as failed. */
    protected void onScanFailed(int code) {
        scanning = false;
        listener.onScanError(code);
    }

    protected void dispatchConnection(PooledPacket packet) {
        listener.onScanResult(packet);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
