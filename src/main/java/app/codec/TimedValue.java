package app.codec;

/**
 * Immutable pair of a value and a long timestamp, both set once in the constructor.
 */
public final class TimedValue<T> {
    private final T value;
    private final long timestamp;

    public TimedValue(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public final T getValue() {
        return value;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
