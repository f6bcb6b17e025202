package com.assaabloy.mobilekeys.api.secureelement;

/** A failure of the secure element or of its applet. */
public class SecureElementException extends RuntimeException {
    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
