package com.assaabloy.mobilekeys.endpointApi.dto;

/** Asks the client to wait and then acknowledge, so that the server can hand out more commands. */
public class PollForMoreData extends SetupCommand {
    private long pollIntervalMillis;

    public long getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
