package com.assaabloy.mobilekeys.endpointApi.dto;

/** Outcome of one setup command, sent back to the setup server in a {@link SetupAcknowledge}. */
public enum CommandStatus {
    OK,
    FAILED
}
