package app.codec;

/** Timeouts of the command scheduler. */
public final class Timeouts {
    private Timeouts() {
    }

    /** How long a command waits for the scheduler to become free, in milliseconds. */
    public static long defaultTimeout() {
        return 30000;
    }
}
