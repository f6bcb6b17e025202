package app.codec;

import org.jetbrains.annotations.NotNull;

public interface ProtocolCallbacks {
    void onStart();

    void onMessage(@NotNull String type, int size);

    void onMode(@NotNull ProtocolEvent.Mode mode);

    void onProtocol(@NotNull ProtocolEvent protocol);

    void onText(@NotNull String message);
}
