package com.assaabloy.mobilekeys.api;

/** Receives the events of the types it registered for. */
public interface EventReceiver {
    void onEvent(Object event);
}
