package com.assaabloy.mobilekeys.api;

/** What happened on a reader connection. */
public enum ReaderConnectionEventType {
    OPENED, CLOSED, INFO
}
