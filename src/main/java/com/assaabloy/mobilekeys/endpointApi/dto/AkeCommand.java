package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.ArrayList;
import java.util.List;

/** Command APDUs (hex) to run on the secure element applet, in order. */
public class AkeCommand extends SetupCommand {
    private List<String> commands = new ArrayList<>();
    private boolean keepSession;

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
