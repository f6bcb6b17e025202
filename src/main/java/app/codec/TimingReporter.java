package app.codec;

/** Takes the timing events of a store or a connection. */
public interface TimingReporter {
    void report(Event event);
}
