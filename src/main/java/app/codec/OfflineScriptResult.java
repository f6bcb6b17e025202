package app.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The hex responses of an offline script, one per command that ran. */
public final class OfflineScriptResult {
    private final List<String> responses;

    public OfflineScriptResult(List<String> responses) {
        this.responses = Collections.unmodifiableList(new ArrayList<>(responses));
    }

    public List<String> getResponses() {
        return responses;
    }

    /** True when every command ran and each answered 9000. */
    public boolean isSuccess() {
        for (String r : responses) {
            if (!r.endsWith("9000")) {
                return false;
            }
        }
        return true;
    }
}
