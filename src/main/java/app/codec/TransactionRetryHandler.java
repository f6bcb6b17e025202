/*
 * Starts Seos transactions on the scheduler, either right away or at most once per five-second
 * window. If the gate reports no reader, the handler registers itself as listener and runs once
 * the reader appears, then unregisters. lastAttemptMillis is the shared throttle state: set when a
 * transaction is scheduled and reset to zero if scheduling throws, so the next idle attempt is not
 * held back.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionRetryHandler implements MobileKeysCallback, ConnectionListener {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionRetryHandler.class);

    private final static long retryIntervalMs = 5000;
    private final CommandExecutor scheduler;
    private final DeviceInfo transactionGate;
    private final SecureElementSessionManager sessionManager;
    /**
     * Zero means no attempt yet, so the first attemptIfIdle always proceeds.
     */
    private long lastAttemptMillis = 0;

    public TransactionRetryHandler(CommandExecutor scheduler,
                                   DeviceInfo transactionGate,
                                   SecureElementSessionManager sessionManager) {
        this.scheduler = scheduler;
        this.transactionGate = transactionGate;
        this.sessionManager = sessionManager;
    }

    public void attemptNow() {
        attempt();
    }

    public void attemptIfIdle() {
        if (!isWithinRetryInterval()) {
            attempt();
        }
    }

    private void attempt() {
        if (transactionGate.isReaderAvailable()) {
            runTransaction();
        } else {
            // Retry once the reader reports itself available
            transactionGate.listenForReader(this);
        }
    }

    private void runTransaction() {
        try {
            // The timestamp is taken before scheduling so a failure can clear it in the catch
            // below.
            lastAttemptMillis = now();
            scheduler.executeWhenFree(new SeosTransaction(sessionManager, this));
        } catch (Exception e) {
            lastAttemptMillis = 0;
        }
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
    }

    @Override
    public void onReaderAvailable() {
        // The transaction is scheduled before listening stops.
        runTransaction();
        transactionGate.stopListening();
    }

    public long now() {
        return System.currentTimeMillis();
    }

    private boolean isWithinRetryInterval() {
        boolean result;
        // With the last attempt at 10000, a call at 14999 is throttled; one at 15000 proceeds.
        if (now() - lastAttemptMillis < TransactionRetryHandler.retryIntervalMs) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
