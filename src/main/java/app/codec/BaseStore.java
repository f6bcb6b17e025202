package app.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a card-style applet: it registers itself under its identifier, hands out its shared
 * interface (readSegment) and takes commands (setListener).
 */
public abstract class BaseStore {
    private static final Map<String, BaseStore> REGISTERED = new HashMap<>();

    /** Registers this instance under the identifier bytes; a later registration replaces it. */
    public final void register(byte[] id, short offset, byte length) {
        if (length < 5 || length > 16) {
            SystemStatusException.throwStatus((short) 1);
        }
        synchronized (REGISTERED) {
            REGISTERED.put(key(id, offset, length), this);
        }
    }

    /** The instance registered under the identifier bytes, or null. */
    public static BaseStore lookup(byte[] id, short offset, byte length) {
        synchronized (REGISTERED) {
            return REGISTERED.get(key(id, offset, length));
        }
    }

    private static String key(byte[] id, short offset, byte length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02x", id[i] & 0xff));
        }
        return sb.toString();
    }

    public abstract Segment readSegment(FixedBytes client, byte mode);

    public abstract void setListener(ApduChannel apdu);
}
