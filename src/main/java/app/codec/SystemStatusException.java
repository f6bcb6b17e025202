package app.codec;

/** Status of a system-level check (1: illegal value). */
public class SystemStatusException extends StatusWordException {

    public SystemStatusException(short status) {
        super(status);
    }

    public static void throwStatus(short status) throws SystemStatusException {
        throw new SystemStatusException(status);
    }
}
