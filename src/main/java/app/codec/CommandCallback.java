package app.codec;

/** Hands a command to an executor once the executor is no longer busy. */
public class CommandCallback {
    private final CommandExecutor executor;
    private final SdkCommand command;

    public CommandCallback(CommandExecutor executor, SdkCommand command) {
        this.executor = executor;
        this.command = command;
    }

    /** Adds the command unless the executor is busy; true when it was added. */
    public boolean tryAdd() {
        synchronized (executor) {
            if (executor.isBusy()) {
                return false;
            }
            executor.execute(command);
            return true;
        }
    }
}
