package app.codec;

/** Told when the network has become available. */
public interface ConnectivityListener {
    void onNetworkChanged();
}
