package app.codec;

/**
 * Common interface for BT scanners (ScanController).
 */
public interface ScanLifecycle {
    void onAbort();

    void onPause();

    void onResume();

    void onReset();
}
