package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandScheduler implements CommandExecutor {
    private static final Logger LOG = LoggerFactory.getLogger(CommandScheduler.class);
    private final ScheduledExecutorService scheduler;
    private final Executor mainExecutor;
    private CommandTask currentTask;

    public CommandScheduler(Executor mainExecutor) {
        class NamedThreadFactory implements ThreadFactory {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, StringDecoder.decodePair("", 'u', '\u0003'));
            }
        }
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory());
        this.mainExecutor = mainExecutor;
    }

    @Override
    public synchronized boolean isBusy() {
        return currentTask != null && !currentTask.isFinished();
    }

    @Override
    public synchronized void execute(SdkCommand command) {
        // Fails fast on a null command.
        command.getClass().getSimpleName();

        if (isBusy()) {
            throw new ApiException(InternalErrorCode.SDK_BUSY);
        }

        currentTask = new CommandTask(command, mainExecutor);
        scheduler.execute(currentTask);
    }

    @Override
    public synchronized void executeUnchecked(SdkCommand command) {
        command.getClass().getSimpleName();
        scheduler.execute(new CommandTask(command, mainExecutor));
    }

    @Override
    public void executeWhenFree(SdkCommand command) {
        command.getClass().getSimpleName();
        CommandCallback taskCallback = new CommandCallback(this, command);
        TimeoutTask task = new TimeoutTask(scheduler, taskCallback, Timeouts.defaultTimeout());
        scheduler.execute(task);
    }
}
