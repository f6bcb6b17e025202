/*
 * Refuses endpoint use until a secret is stored and the store is no longer pending, otherwise
 * reports IGNORE.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.LoggerFactory

class EndpointStatusChecker(private val settingsStore: SettingsStore) : Task {
    private val logger = LoggerFactory.getLogger(EndpointStatusChecker::class.java)

    @Throws(ApiException::class)
    override fun checkState(): Task.Status {
        // Either a missing secret or a pending store alone throws ENDPOINT_ERROR.
        if (settingsStore.secret == null || settingsStore.isPending) {
            throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
        }
        return Task.Status.IGNORE
    }
}
