package com.assaabloy.mobilekeys.endpointApi.dto;

/** A command the setup server hands out; the JSON field {@code commandType} picks the subclass. */
public class SetupCommand {

    public enum CommandType {
        AKE,
        POLL
    }

    private String commandId;
    private CommandType commandType;

    public String getCommandId() {
        return commandId;
    }

    public CommandType getCommandType() {
        return commandType;
    }
}
