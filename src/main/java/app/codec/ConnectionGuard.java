package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/** A check run before the secure element is used; a failing check refuses the use. */
public interface ConnectionGuard {
    void runReflectiveCall() throws Throwable;

    default void ensureUsable() {
        try {
            runReflectiveCall();
        } catch (Throwable e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e);
        }
    }
}
