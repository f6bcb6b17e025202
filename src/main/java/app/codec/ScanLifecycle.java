package app.codec;

/**
 * Common interface for BT scanners (ScanController).
 */
public interface ScanLifecycle {
    void onFirstReader();

    void onNoReaders();

    void onConnectableReaders();

    void onNoConnectableReaders();
}
