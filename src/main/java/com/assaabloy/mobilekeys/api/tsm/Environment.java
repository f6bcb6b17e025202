package com.assaabloy.mobilekeys.api.tsm;

/** The setup server that an endpoint talks to, by its base address. */
public class Environment {
    private final String url;

    public Environment(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
