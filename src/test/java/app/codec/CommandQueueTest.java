/*
 * Checks two parts of command handling. The first is a persistent queue that refuses a second
 * command while it holds one, and keeps that command across new instances built on the same
 * Context. The second is a scheduler that runs one command at a time and activates each result
 * through the executor it was given. The scheduler test holds its first command on a latch, so the
 * busy checks run while that command is still in progress. The executor counts down a second latch
 * after each task, so two counts mean both results were activated.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {

    @Test
    public void queuedCommandOutlivesRestartAndLeavesOnPoll() {
        Context context = RuntimeEnvironment.getApplication();
        QueuedCommand ack = new QueuedCommand("/invitations/A/commands/1", "{\"commandStatus\":\"OK\"}",
                ServerClient.Method.SETUP_ACKNOWLEDGE);
        PersistentSingleQueue queue = new PersistentSingleQueue(context);
        queue.add(ack);
        // offer returns false rather than throwing, and the refused command is not stored, as the
        // size of 1 below shows.
        assertFalse(queue.offer(new QueuedCommand("/other", "{}", ServerClient.Method.GET)));

        // A fresh instance on the same Context acts as a restart: it can only know the command
        // through storage.
        PersistentSingleQueue restarted = new PersistentSingleQueue(context);
        assertEquals(1, restarted.size());
        assertEquals(ack, restarted.peek());
        assertEquals(ack, restarted.poll());
        assertTrue(restarted.isEmpty());
        // After poll, storage itself is empty: yet another instance finds nothing, and poll gives
        // null.
        assertNull(new PersistentSingleQueue(context).poll());
    }

    @Test
    public void schedulerRunsOneCommandAtATimeAndActivatesResultsOnMainExecutor() throws Exception {
        List<String> activated = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        // Two counts, one per task the executor runs: the first result and the queued one.
        CountDownLatch done = new CountDownLatch(2);
        CommandScheduler scheduler = new CommandScheduler(r -> {
            r.run();
            done.countDown();
        });

        scheduler.execute(() -> {
            await(release);
            return result("first", activated);
        });
        assertTrue(scheduler.isBusy());
        try {
            scheduler.execute(() -> result("refused", activated));
            fail("a second command must be refused while the first runs");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.SDK_BUSY, e.getErrorCode());
        }
        // executeWhenFree waits for the scheduler to be free instead of failing
        scheduler.executeWhenFree(() -> result("queued", activated));
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The order proves executeWhenFree waited; "refused" is absent because execute threw
        // instead of queueing it.
        assertEquals(List.of("first", "queued"), activated);
    }

    private static Lifecycle result(String name, List<String> activated) {
        return new Lifecycle() {
            @Override
            public void activate() {
                activated.add(name);
            }

            @Override
            public boolean isActive() {
                return true;
            }
        };
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
