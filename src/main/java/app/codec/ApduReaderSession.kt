package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Reader session that forwards APDU commands to a lazily opened [MobileKeysAdapter]
 * and reports status words other than NO_ERROR to the session store.
 *
 * On construction, if the store already holds an opened event, the GATT response is
 * reset and the event is delivered again. On [close], any pending closed
 * event is delivered after the session is closed.
 */
internal class ApduReaderSession(
    keys: MobileKeys,
    private val sessionStore: ServerCallbacks,
) : ReaderSession {
    private val gattResponse: OpeningTimer

    private val session by lazy {
        val session = MobileKeysAdapter(keys)
        session.open()
        session
    }

    init {
        val keys = keys as MobileKeysExtended
        gattResponse = OpeningTimer(keys.protocolHandler)
        val result = sessionStore.openedEvent
        if (result != null) {
            gattResponse.reset()
            sessionStore.eventBus.post(result)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        val onStatusUpdated: (StatusWord) -> Unit = { status: StatusWord ->
            val result = sessionStore.handleStatus(status)
            if (result != null) {
                sessionStore.eventBus.post(result)
            }
        }
        return try {
            val result = session.transmit(command.toBytes())
            val status = result.status
            if (status != StatusWord.NO_ERROR) {
                onStatusUpdated(status)
            }
            ApduResult(result.data)
        } catch (e: Exception) {
            // Only a MobileKeysStatusException carries a status word; other failures
            // answer FILE_NOT_FOUND and report UNKNOWN.
            val statusWord = (e as? MobileKeysStatusException)?.statusWord
            val responseData = (statusWord ?: StatusWord.FILE_NOT_FOUND).toBytes()
            sessionStore.getLogger()
            onStatusUpdated(statusWord ?: StatusWord.UNKNOWN)
            ApduResult(responseData)
        }
    }

    override fun close() {
        sessionStore.getLogger()
        session.close()
        val fallbackResult = sessionStore.closedEvent
        if (fallbackResult != null) {
            sessionStore.handleResponse(gattResponse)
            sessionStore.eventBus.post(fallbackResult)
        }
    }

    override fun isSessionOpen(): Boolean {
        return session.isSessionOpen
    }
}
