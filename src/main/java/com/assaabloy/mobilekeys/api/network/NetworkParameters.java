/*
 * Immutable pair of timeouts in milliseconds, one for the connection and one per packet.
 */
package com.assaabloy.mobilekeys.api.network;

/** Timeouts of a network reader's connection, in milliseconds. */
public class NetworkParameters {
    private final int connectionTimeout;
    private final int packetTimeout;

    /**
     * Both values are stored unchanged, so zero or negative timeouts pass through as given.
     */
    public NetworkParameters(int connectionTimeout, int packetTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.packetTimeout = packetTimeout;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public int packetTimeout() {
        return packetTimeout;
    }
}
