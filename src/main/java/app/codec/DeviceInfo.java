package app.codec;

/**
 * A connected device (a reader) by its address and name. It becomes available to transactions once it has
 * subscribed; a {@link ConnectionListener} waiting for it is told so.
 */
public class DeviceInfo {
    private final String address;
    private final String name;
    private volatile boolean subscribed;
    private ConnectionListener listener;

    public DeviceInfo(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String address() {
        return address;
    }

    public String name() {
        return name;
    }

    public boolean isActive() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        ConnectionListener waiting;
        synchronized (this) {
            this.subscribed = subscribed;
            waiting = subscribed ? listener : null;
        }
        if (waiting != null) {
            waiting.onReaderAvailable();
        }
    }

    public boolean isReaderAvailable() {
        return isActive();
    }

    public synchronized void listenForReader(ConnectionListener listener) {
        this.listener = listener;
    }

    public synchronized void stopListening() {
        listener = null;
    }
}
