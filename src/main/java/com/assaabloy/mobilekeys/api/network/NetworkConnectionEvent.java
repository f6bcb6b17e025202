/*
 * Immutable event about a network reader connection, with the reader named by its address string.
 * The constructor is private, so events come only from the three factories. Opened and closed
 * events carry INFO_NO_INFO, and info events carry the code they are given.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/** A network reader's connection was opened, closed or reported something; the reader is named by its address. */
public class NetworkConnectionEvent {
    private final String reader;
    private final ReaderConnectionEventType type;
    private final ReaderConnectionInfoType info;

    /**
     * Being private keeps the type and info pairs to the three combinations that the factories
     * produce.
     */
    private NetworkConnectionEvent(String reader, ReaderConnectionEventType type, ReaderConnectionInfoType info) {
        this.reader = reader;
        this.type = type;
        this.info = info;
    }

    public static NetworkConnectionEvent connectionOpened(String reader) {
        return new NetworkConnectionEvent(reader, ReaderConnectionEventType.OPENED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    public static NetworkConnectionEvent connectionClosed(String reader) {
        return new NetworkConnectionEvent(reader, ReaderConnectionEventType.CLOSED, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    /**
     * The info code is stored as given, including null, and is not checked against INFO_NO_INFO.
     */
    public static NetworkConnectionEvent connectionInfo(String reader, ReaderConnectionInfoType info) {
        return new NetworkConnectionEvent(reader, ReaderConnectionEventType.INFO, info);
    }

    public String getReader() {
        return reader;
    }

    public ReaderConnectionEventType getType() {
        return type;
    }

    public ReaderConnectionInfoType getInfo() {
        return info;
    }
}
