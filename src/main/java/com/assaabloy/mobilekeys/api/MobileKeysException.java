package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/** A failure that the public API reports, with its error code and, where a card answered, its status word. */
public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;
    private final StatusWord cardStatus;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.errorCode = errorCode;
        this.cardStatus = statusWord;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }

    public StatusWord getCardStatus() {
        return cardStatus;
    }
}
