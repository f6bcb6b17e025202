/*
 * Runs a command on whichever thread calls run, then hands the returned Lifecycle's activate to
 * the main executor. finished is set however run ends, so a poller can tell when the task is done.
 */
package app.codec;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs one {@link SdkCommand} and activates its result on the main executor. */
public class CommandTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(CommandTask.class);
    private final SdkCommand command;
    private final Executor mainExecutor;
    /**
     * Volatile so that a thread polling isFinished sees the write made by the running thread.
     */
    private volatile boolean finished;

    public CommandTask(SdkCommand command, Executor mainExecutor) {
        this.command = command;
        this.mainExecutor = mainExecutor;
    }

    @Override
    public void run() {
        try {
            final Lifecycle result = command.execute();
            if (result != null) {
                mainExecutor.execute(result::activate);
            }
        } catch (RuntimeException e) {
            LOG.warn("Command failed", e);
        } finally {
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
