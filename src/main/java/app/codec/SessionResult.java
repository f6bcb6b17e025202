/*
 * Holds a session run's outcome until it is activated, then reports it to the callback: completion
 * when there is no error, failure otherwise. getError lets a caller look at the error before or
 * after activation.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** The end of a session run: on activation it tells the callback how the run ended. */
public class SessionResult implements Lifecycle {
    private final MobileKeysCallback callback;
    private final ApiException error;
    private boolean active;

    public SessionResult(MobileKeysCallback callback) {
        this(callback, null);
    }

    public SessionResult(MobileKeysCallback callback, ApiException error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void activate() {
        active = true;
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            // Every error is reported as INTERNAL_ERROR, with the ApiException as cause; a null
            // message becomes the text null.
            callback.handleMobileKeysTransactionFailed(
                    new MobileKeysException(String.valueOf(error.getMessage()), MobileKeysApiErrorCode.INTERNAL_ERROR, error, null));
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public ApiException getError() {
        return error;
    }
}
