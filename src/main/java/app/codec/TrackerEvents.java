package app.codec;

import java.util.Map;

/** Receives the events a {@link ProgressTracker} reports. */
public interface TrackerEvents {
    void onEvent(String name, Map<String, Object> properties);
}
