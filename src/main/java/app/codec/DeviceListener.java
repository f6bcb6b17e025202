package app.codec;

/** Told when the reader registry adds, updates or removes a reader (each call gets a snapshot). */
public interface DeviceListener {
    void notifyAdded(BleReaderDevice device);

    void notifyUpdated(BleReaderDevice device);

    void notifyRemoved(BleReaderDevice device);
}
