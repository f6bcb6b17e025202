/*
 * Contract for a server component: logging, event bus, open/close events, status and response
 * handling, reader name.
 */
package app.codec

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ServerCallbacks {
    fun getLogger(): Logger
    val eventBus: EventBus
    val openedEvent: Any?
    val closedEvent: Any?
    fun handleStatus(status: StatusWord): Any? = null
    fun handleResponse(response: OpeningTimer)
    fun getReaderName(): String
}
