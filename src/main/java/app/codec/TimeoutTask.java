/*
 * Hands one command to a busy consumer, retrying on the scheduler: each run asks the
 * CommandCallback to take the command, and while it refuses, the task reschedules itself 50 ms
 * later. Once the timeout has passed, it logs a warning and stops.
 */
package app.codec;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Retries a {@link CommandCallback} on the scheduler until it is accepted or the timeout has passed. */
public class TimeoutTask implements Runnable {
    static final long RETRY_DELAY_MILLIS = 50;
    private static final Logger LOG = LoggerFactory.getLogger(TimeoutTask.class);
    private final ScheduledExecutorService scheduler;
    private final CommandCallback callback;
    private final long timeoutMillis;
    /**
     * The value -1 marks a task that has not run yet. The first run fixes the deadline at now plus
     * the timeout and later runs keep it, so one instance tracks one command's wait.
     */
    private long deadline = -1;

    public TimeoutTask(ScheduledExecutorService scheduler, CommandCallback callback, long timeoutMillis) {
        this.scheduler = scheduler;
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        if (deadline < 0) {
            deadline = now + timeoutMillis;
        }
        if (callback.tryAdd()) {
            return;
        }
        // This compares the time read before tryAdd, so the retry scheduled just before the
        // deadline still runs once after it. With a 30000 ms timeout, that gives about 600
        // attempts.
        if (now < deadline) {
            scheduler.schedule(this, RETRY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            LOG.warn("Command dropped: still busy after {} ms", timeoutMillis);
        }
    }
}
