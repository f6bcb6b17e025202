package com.assaabloy.mobilekeys.api;

/** The error codes that the public API reports. */
public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR
}
