package com.assaabloy.mobilekeys.api.secureelement;

/** Parameters of an uninstall: how long the caller waits for it to finish. */
public class AsynchronousUninstallParameters {
    private final long timeoutMillis;

    public AsynchronousUninstallParameters(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
