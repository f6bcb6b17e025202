package com.assaabloy.mobilekeys.api.secureelement;

/** Told when the content of the secure element changed (closed with new data, uninstalled, wiped). */
public interface SecureElementListener {
    void onSecureElementChange();
}
