package com.assaabloy.mobilekeys.api.ble;

/** States of a GATT session with a reader. */
public enum SessionState {
    CLOSED, CONNECTED, SUBSCRIBED, UNSUBSCRIBED, TRANSMIT, RECEIVE, TIMEOUT, DISCONNECTED
}
