package app.codec

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ServerCallbacks {
    fun getLogger(): Logger
    val session: EventBus
    val result: Any?
    val fallbackResult: Any?
    fun handleStatus(status: StatusWord): Any? = null
    fun handleResponse(result: OpeningTimer)
    fun getReaderName(): String
}
