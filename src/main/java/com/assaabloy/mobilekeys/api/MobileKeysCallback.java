package com.assaabloy.mobilekeys.api;

/** Told how an asynchronous API call ended. */
public interface MobileKeysCallback {
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
