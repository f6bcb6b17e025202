package com.assaabloy.mobilekeys.api;

/** A reader's stream failed: it could not be opened, read, written or closed. */
public class SeosResourceException extends Exception {
    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
