package app.codec;

/** What the {@link OperationScheduler} sends once its timeout has passed. */
public enum Operation {
    CONFIRM, RESEND, ABORT, FLUSH;

    public final String name = name();
}
