package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Exception that support error code and status word.
 *
 * <p>This can be used to wrap a {@link MobileKeysException} while adding a status word attached.
 */
class MobileKeysStatusException : MobileKeysException {
    val statusWord: StatusWord

    constructor(message: String, cause: MobileKeysException, statusWord: StatusWord) :
            super(message, cause.errorCode, cause, statusWord){
        this.statusWord = statusWord
    }

    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)

    constructor(message: String, cause: Throwable?, statusWord: StatusWord) :
        super(message, MobileKeysApiErrorCode.INTERNAL_ERROR, cause, statusWord){
        this.statusWord = statusWord
    }
}
