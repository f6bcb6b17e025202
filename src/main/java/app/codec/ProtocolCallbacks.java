package app.codec;

import org.jetbrains.annotations.NotNull;

public interface ProtocolCallbacks {
    void onStart();

    void onMessage(@NotNull String type, int size);

    void onMode(@NotNull Event.Type mode);

    void onProtocol(@NotNull Event protocol);

    void onText(@NotNull String message);
}
