/*
 * Immutable value describing one NFC reader connection event. It carries the source object, the
 * event type, an int reason and an info code, all fixed in the constructor and exposed through
 * getters.
 */
package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/** A reader's NFC connection was opened, closed (with the platform's reason) or reported something. */
public class HceConnectionEvent {
    private final Object source;
    private final ReaderConnectionEventType type;
    /**
     * The reason is stored exactly as passed; nothing here checks it or maps it to another type.
     */
    private final int reason;
    private final ReaderConnectionInfoType info;

    public HceConnectionEvent(Object source, ReaderConnectionEventType type, int reason, ReaderConnectionInfoType info) {
        this.source = source;
        this.type = type;
        this.reason = reason;
        this.info = info;
    }

    public Object getSource() {
        return source;
    }

    public ReaderConnectionEventType getType() {
        return type;
    }

    public int getReason() {
        return reason;
    }

    public ReaderConnectionInfoType getInfo() {
        return info;
    }
}
