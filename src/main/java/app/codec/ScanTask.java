package app.codec;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateful scan task implemented as a wrapping runnable.
 */
public abstract class ScanTask {

    private static final Logger LOG = LoggerFactory.getLogger(ScanTask.class);

    private final Runnable startTask;
    private final Runnable stopTask;
    private final ScanTaskCallbacks callbacks;
    private final Context context;
    private final GattServiceLayout services;
    private final TaskQueue handler;

    public ScanTask(final TaskQueue handler,
                    final Context context,
                    final ScanTaskCallbacks callbacks,
                    final GattServiceLayout services) {
        this.handler = handler;
        this.context = context;
        this.callbacks = callbacks;
        this.services = services;
        this.startTask = new Runnable() {
            @Override
            public void run() {
                performStart();
            }
        };
        this.stopTask = new Runnable() {
            @Override
            public void run() {
                performStop();
            }
        };
    }

    public abstract boolean performStart();

    public abstract boolean performStop();

    public abstract void setRunning(boolean running);

    public abstract boolean matchesAdvertisement(String address, byte[] advertisement);

    public void scheduleStart() {
        handler.post(startTask);
    }

    public void rescheduleStop() {
        handler.remove(startTask);
        handler.post(stopTask);
    }

    public void start() {
        scheduleStart();
    }

    public void stop() {
        rescheduleStop();
    }

    public void restart() {
        rescheduleStop();
        scheduleStart();
    }

    public TaskQueue getHandler() {
        return handler;
    }

    public ScanTaskCallbacks getCallbacks() {
        return callbacks;
    }

    public Context getContext() {
        return context;
    }

    public GattServiceLayout getServices() {
        return services;
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager)
                context.getSystemService(StringDecoder.decodeChars(" +5&6239.", '\u00bc', '\u0004'));
    }
}
