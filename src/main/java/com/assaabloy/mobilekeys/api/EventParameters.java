package com.assaabloy.mobilekeys.api;

/** What the application adds to the library's statistics events: an optional custom value. */
public class EventParameters {
    private final Integer customEventValue;

    public EventParameters(Integer customEventValue) {
        this.customEventValue = customEventValue;
    }

    public Integer customEventValue() {
        return customEventValue;
    }
}
