package com.assaabloy.seos.access.util;

/** The applet refused a command: carries the status word it answered. */
public class SeosException extends RuntimeException {
    private final int statusWord;

    public SeosException(String message, int statusWord) {
        super(message + " (SW " + Integer.toHexString(statusWord).toUpperCase() + ")");
        this.statusWord = statusWord;
    }

    public int getStatusWord() {
        return statusWord;
    }
}
