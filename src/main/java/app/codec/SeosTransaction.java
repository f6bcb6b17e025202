/*
 * Opens an admin session on the secure element and closes it at once. execute runs the work on the
 * command thread and never throws; it returns an Outcome. When the Outcome is activated on the
 * main executor, it reports completion or the failure to the callback.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionParameters;

/**
 * One transaction with the applet: a session is opened and closed again. Its result, activated on the main
 * executor, tells the callback whether the transaction completed.
 */
public class SeosTransaction implements SdkCommand {
    private final SecureElementSessionManager sessionManager;
    private final MobileKeysCallback callback;

    public SeosTransaction(SecureElementSessionManager sessionManager, MobileKeysCallback callback) {
        this.sessionManager = sessionManager;
        this.callback = callback;
    }

    @Override
    public Lifecycle execute() {
        Session session = null;
        try {
            // Opening is the whole transaction. The finally block closes the session whether or
            // not the code after opening succeeds.
            session = sessionManager.openSession(SessionParameters.admin());
            return new Outcome(callback, null);
        } catch (Exception e) {
            // A MobileKeysException passes through unchanged. Any other exception is wrapped as
            // INTERNAL_ERROR, and a null message becomes the text null.
            return new Outcome(callback, e instanceof MobileKeysException ? (MobileKeysException) e
                    : new MobileKeysException(String.valueOf(e.getMessage()), MobileKeysApiErrorCode.INTERNAL_ERROR, e, null));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private static final class Outcome implements Lifecycle {
        private final MobileKeysCallback callback;
        private final MobileKeysException failure;
        private boolean active;

        Outcome(MobileKeysCallback callback, MobileKeysException failure) {
            this.callback = callback;
            this.failure = failure;
        }

        @Override
        public void activate() {
            // The flag is set before the callback runs, so isActive is true even if the callback
            // throws.
            active = true;
            if (failure == null) {
                callback.handleMobileKeysTransactionCompleted();
            } else {
                callback.handleMobileKeysTransactionFailed(failure);
            }
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }
}
