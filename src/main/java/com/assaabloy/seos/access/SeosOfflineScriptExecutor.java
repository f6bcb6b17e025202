package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Runs a script of hex command APDUs on the selected applet; stops after the first refused command. */
public class SeosOfflineScriptExecutor {
    private final SecureElementConnection connection;

    public SeosOfflineScriptExecutor(SecureElementConnection connection) {
        this.connection = connection;
    }

    /** The hex responses (data and status word), one per command run. */
    public List<String> execute(List<String> commands) throws IOException {
        List<String> responses = new ArrayList<>();
        for (String hex : commands) {
            ApduResult result = connection.send(ApduCommand.parseHexString(hex));
            responses.add(result.toHexString());
            if (!result.isValidStatus()) {
                break;
            }
        }
        return responses;
    }
}
