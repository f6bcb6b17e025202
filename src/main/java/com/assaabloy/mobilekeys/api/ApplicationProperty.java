package com.assaabloy.mobilekeys.api;

/** A property of the host application that is sent to the setup server with an invitation. */
public class ApplicationProperty {
    private final String name;
    private final String value;

    public ApplicationProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
