package com.assaabloy.seos.access;

/** A session could not be opened or re-selected. */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
