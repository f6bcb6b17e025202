package app.codec;

/** Hands a command to a registry once the registry is no longer busy. */
public class CommandCallback {
    private final CommandExecutor registry;
    private final SdkCommand command;

    public CommandCallback(CommandExecutor registry, SdkCommand command) {
        this.registry = registry;
        this.command = command;
    }

    /** Adds the command unless the registry is busy; true when it was added. */
    public boolean tryAdd() {
        synchronized (registry) {
            if (registry.isBusy()) {
                return false;
            }
            registry.execute(command);
            return true;
        }
    }
}
