package app.codec;

/** An operation that cannot be done now; {@link #isRetryable()} tells whether trying again later may work. */
public class OperationException extends RuntimeException {
    private final boolean retryable;

    public OperationException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public OperationException(String message) {
        this(message, false);
    }

    public boolean isRetryable() {
        return retryable;
    }
}
