/*
 * Turns the system's Bluetooth state broadcasts into calls on its listener. register subscribes to
 * adapter state changes, onReceive forwards only the final on and off states, and unRegister stops
 * delivery. The registered flag, guarded by the instance lock, makes both calls idempotent. This
 * matters because Android throws IllegalArgumentException when an unregistered receiver is
 * unregistered.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Tells its listener when Bluetooth is turned on or off, while registered. */
public class BluetoothStateChangeReceiver extends BroadcastReceiver {

    public interface BluetoothStateChangedListener {
        void onBluetoothEnabled();

        void onBluetoothDisabled();
    }

    private final BluetoothStateChangedListener listener;
    private final Context context;
    private boolean registered;

    public BluetoothStateChangeReceiver(BluetoothStateChangedListener listener, Context context) {
        this.listener = listener;
        // The application context is kept where there is one, so a registered receiver does not
        // hold an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // API 33 and above takes an explicit export flag; older versions offer only the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registered = true;
    }

    public synchronized void unRegister() {
        if (!registered) {
            return;
        }
        // The flag is cleared before unregistering, so the receiver counts as unregistered even if
        // the platform call throws.
        registered = false;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // The transitional TURNING_ON and TURNING_OFF states, and a missing extra read as ERROR,
        // reach neither listener method.
        if (state == BluetoothAdapter.STATE_ON) {
            listener.onBluetoothEnabled();
        } else if (state == BluetoothAdapter.STATE_OFF) {
            listener.onBluetoothDisabled();
        }
    }
}
