package app.codec;

/** Tells whether the network can be used and reports its changes to a {@link ConnectivityListener}. */
public interface NetworkChecker {
    boolean isNetworkAvailable();

    void startMonitoring(ConnectivityListener listener);

    void stopMonitoring();
}
