package app.codec;

public interface CallbackRegistry {
    boolean isBusy();

    void addCallback(Command2 command);

    void removeCallback(Command2 command);

    void setCallback(Command2 command);
}
