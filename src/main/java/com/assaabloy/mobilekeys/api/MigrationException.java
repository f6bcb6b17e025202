package com.assaabloy.mobilekeys.api;

/** A start-up migration task failed; the message names it. */
public class MigrationException extends RuntimeException {
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
