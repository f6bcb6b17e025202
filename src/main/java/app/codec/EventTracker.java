/*
 * Receives tracking input: whole Event objects through track, plus event types, directed messages
 * and text passed separately. Every argument is annotated NotNull.
 */
package app.codec;

import org.jetbrains.annotations.NotNull;

public interface EventTracker {
    void onStart();

    void onMessage(@NotNull String message, int direction);

    void onMode(@NotNull Event.Type mode);

    void track(@NotNull Event event);

    void onText(@NotNull String message);
}
