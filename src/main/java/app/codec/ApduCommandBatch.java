package app.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An offline script: command APDUs as hex strings, run in order. */
public final class ApduCommandBatch {
    private final List<String> commands;

    public ApduCommandBatch(List<String> commands) {
        this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
    }

    public List<String> getCommands() {
        return commands;
    }
}
