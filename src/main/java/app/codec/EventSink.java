package app.codec;

/** Receives the values that a {@link TimedQueue} (or another source) hands on. */
public interface EventSink<T> {
    void onEvent(T event);
}
