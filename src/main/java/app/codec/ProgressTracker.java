/*
 * Collects one endpoint setup run as text entries in call order and sends them once as a single
 * event. complete reports setup_completed and logError reports setup_failed, each with the steps,
 * the time since construction and the server, if one was recorded.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records the steps of one endpoint setup and reports the outcome to its {@link TrackerEvents}. */
public class ProgressTracker {
    public static final String SETUP_COMPLETED = "setup_completed";
    public static final String SETUP_FAILED = "setup_failed";

    private final TrackerEvents events;
    private final List<String> steps = new ArrayList<>();
    private final long startMillis = System.currentTimeMillis();
    private String server;

    public ProgressTracker(TrackerEvents events) {
        this.events = events;
    }

    /**
     * Entries keep call order; for example, a command of type X with id 7 acknowledged with 200
     * becomes "X:7:200".
     */
    public void recordStatus(int statusCode) {
        steps.add("invitation:" + statusCode);
    }

    public void recordCommand(SetupCommand command, int ackStatusCode) {
        steps.add(command.getCommandType() + ":" + command.getCommandId() + ":" + ackStatusCode);
    }

    public void recordFailure(SetupCommand command, InternalErrorCode errorCode, int ackStatusCode) {
        steps.add(command.getCommandType() + ":" + command.getCommandId() + ":FAILED:" + errorCode + ":" + ackStatusCode);
    }

    /**
     * A later call replaces the value, so only the last server is reported.
     */
    public void recordServer(String server) {
        this.server = server;
    }

    public void complete() {
        report(SETUP_COMPLETED, summary());
    }

    /**
     * Adds the error code as text and the step number the caller passes.
     */
    public void logError(ApiException error, int step) {
        Map<String, Object> properties = summary();
        properties.put("errorCode", String.valueOf(error.getErrorCode()));
        properties.put("step", step);
        report(SETUP_FAILED, properties);
    }

    /**
     * Built fresh for each report with a copy of the steps, so records made afterwards do not
     * change what was sent.
     */
    private Map<String, Object> summary() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("steps", new ArrayList<>(steps));
        properties.put("durationMillis", System.currentTimeMillis() - startMillis);
        if (server != null) {
            properties.put("server", server);
        }
        return properties;
    }

    /**
     * With null events the outcome is dropped rather than failing.
     */
    private void report(String name, Map<String, Object> properties) {
        if (events != null) {
            events.onEvent(name, properties);
        }
    }
}
