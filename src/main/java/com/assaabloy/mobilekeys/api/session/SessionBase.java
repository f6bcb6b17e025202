package com.assaabloy.mobilekeys.api.session;

/** A session with the secure element that is open until closed. */
public interface SessionBase {
    boolean isSessionOpen();

    void close();
}
