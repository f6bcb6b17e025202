package app.codec;

/** Told when a reader has become available. */
public interface ConnectionListener {
    void onReaderAvailable();
}
