package app.codec;

public interface CallbackRegistry {
    boolean isBusy();

    void addCallback(SdkCommand command);

    void removeCallback(SdkCommand command);

    void setCallback(SdkCommand command);
}
