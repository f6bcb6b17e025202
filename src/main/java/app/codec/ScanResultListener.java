package app.codec;

/** Receives what a scanner finds and how its scanning goes. */
public interface ScanResultListener {
    /** An advertisement from a reader; the packet is recycled when this returns. */
    void onScanResult(PooledPacket packet);

    void onScanError(int code);
}
