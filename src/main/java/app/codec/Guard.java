package app.codec;

/**
 * Card-style transaction marks around updates that must happen together. Off the card, memory
 * writes are not torn, so a mark only counts the depth; leave without enter is refused.
 */
public final class Guard {
    private static int depth;
    private static int deletionRequests;

    private Guard() {
    }

    public static synchronized void enter() {
        depth++;
    }

    public static synchronized void leave() {
        if (depth == 0) {
            throw new IllegalStateException("no transaction in progress");
        }
        depth--;
    }

    /** The current depth (0 when no transaction is open). */
    public static synchronized byte check() {
        return (byte) depth;
    }

    /** Asks for unreferenced objects to be reclaimed; the JVM collector does it, this only counts. */
    public static synchronized void exit() {
        deletionRequests++;
    }
}
