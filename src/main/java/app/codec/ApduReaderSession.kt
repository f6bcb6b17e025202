package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Reader session that forwards APDU commands to a lazily opened [MobileKeysAdapter]
 * and reports status words other than NO_ERROR through its callbacks.
 *
 * On construction, if the callbacks already hold an opened event, the opening timer is
 * reset and the event is delivered again. On [close], any pending closed
 * event is delivered after the session is closed.
 */
internal class ApduReaderSession(
    keys: MobileKeys,
    private val callbacks: ServerCallbacks,
) : ReaderSession {
    private val openingTimer: OpeningTimer

    private val session by lazy {
        val session = MobileKeysAdapter(keys)
        session.open()
        session
    }

    init {
        val keys = keys as MobileKeysExtended
        openingTimer = OpeningTimer(keys.eventTracker)
        val result = callbacks.openedEvent
        if (result != null) {
            openingTimer.reset()
            callbacks.eventBus.post(result)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        val onStatusUpdated: (StatusWord) -> Unit = { status: StatusWord ->
            val result = callbacks.handleStatus(status)
            if (result != null) {
                callbacks.eventBus.post(result)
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
            callbacks.getLogger()
            onStatusUpdated(statusWord ?: StatusWord.UNKNOWN)
            ApduResult(responseData)
        }
    }

    override fun close() {
        callbacks.getLogger()
        session.close()
        val closedEvent = callbacks.closedEvent
        if (closedEvent != null) {
            callbacks.handleResponse(openingTimer)
            callbacks.eventBus.post(closedEvent)
        }
    }

    override fun isSessionOpen(): Boolean {
        return session.isSessionOpen
    }
}
