package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.ArrayList;
import java.util.List;

/** The client's answer to one setup command: its status and the response APDUs (hex). */
public class SetupAcknowledge {
    private CommandStatus commandStatus;
    private List<String> responseApdus = new ArrayList<>();

    public SetupAcknowledge withCommandStatus(CommandStatus status) {
        this.commandStatus = status;
        return this;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public void setResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
    }
}
