/*
 * Relays the screen on and screen off broadcasts to a single listener. register and unRegister are
 * synchronized and guarded by the registered flag, so repeating either call does nothing.
 * Registration uses the application context when one exists.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/** Tells its listener when the screen turns on or off, while registered. */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    public interface ScreenOnOffListener {
        void onScreenOn();

        void onScreenOff();
    }

    private final ScreenOnOffListener listener;
    private final Context context;
    private boolean registered;

    public ScreenOnOffReceiver(ScreenOnOffListener listener, Context context) {
        this.listener = listener;
        // The same stored context is used to register and to unregister, which the platform
        // requires. The application context is preferred so that the registration does not depend
        // on the lifetime of the caller's own context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The Context.RECEIVER_EXPORTED flag exists from API 33 on; earlier versions use the
        // overload without flags.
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
        // The flag is cleared before unregistering, so a second unRegister returns early instead
        // of unregistering twice.
        registered = false;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any broadcast whose action is neither screen on nor screen off is ignored without
        // telling the listener.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }
}
