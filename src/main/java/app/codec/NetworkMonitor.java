package app.codec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkMonitor extends BroadcastReceiver implements NetworkChecker {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkMonitor.class);

    private final Context context;
    private ConnectivityListener listener;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.context.getSystemService(
                StringDecoder.decodeTriple("", 'x', '\u009c', '\u0003'))).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    @Override
    public void startMonitoring(ConnectivityListener listener) {
        // Fails fast on a null listener.
        listener.getClass().getSimpleName();
        IntentFilter filter = new IntentFilter();
        filter.addAction(StringDecoder.decodePair("", '\u00b0', '\u0001'));
        context.registerReceiver(this, filter);
        this.listener = listener;
    }

    @Override
    public void stopMonitoring() {
        context.unregisterReceiver(this);
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            if (isNetworkAvailable()) {
                listener.onNetworkChanged();
            }
        }
    }
}
