/*
 * Adapts a reader id and an event bus to the ServerCallbacks contract. Each event it produces is
 * tagged with the reader id: opened, closed, or connection info built from a status word.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Lightweight adapter that exposes a reader connection, satisfying the
 * [ServerCallbacks] contract for Android.
 */
class ConnectionEventSource(
    private val readerId: String,
    private val readerEventBus: EventBus
): ServerCallbacks {

    private val logger = LoggerFactory.getLogger(ConnectionEventSource::class.java)

    override fun getReaderName(): String {
        return readerId
    }

    override fun getLogger(): Logger {
        return logger
    }

    /**
     * This is a getter, so every read builds a new opened event instead of reusing one.
     */
    override val openedEvent: NetworkConnectionEvent get() {
        return NetworkConnectionEvent.connectionOpened(getReaderName())
    }

    override val closedEvent: NetworkConnectionEvent get() {
        return NetworkConnectionEvent.connectionClosed(getReaderName())
    }

    override fun handleStatus(word: StatusWord): NetworkConnectionEvent {
        // Maps the status word to a ReaderConnectionInfoType and wraps it in an info event for
        // this reader.
        return NetworkConnectionEvent.connectionInfo(getReaderName(), ReaderConnectionInfoType.fromStatusWord(word))
    }

    /**
     * Hands the work to the response's own process call; nothing is returned or kept here.
     */
    override fun handleResponse(response: OpeningTimer) {
        response.process()
    }

    override val eventBus: EventBus get() {
        return readerEventBus
    }
}
