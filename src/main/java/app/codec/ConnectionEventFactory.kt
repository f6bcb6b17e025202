/*
 * Builds the HCE connection events posted around a reader session, each with a fresh
 * ConnectionSource and, unless an info type is given, no connection info.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

object ConnectionEventFactory {
    fun createOpenedEvent(): HceConnectionEvent {
        return HceConnectionEvent(
            ConnectionSource(),
            ReaderConnectionEventType.OPENED,
            -1,
            ReaderConnectionInfoType.INFO_NO_INFO
        )
    }

    /**
     * The reason is passed through unchanged; ReaderHceService supplies the value last given to
     * onDeactivated, or -1 before any deactivation.
     */
    fun createClosedEvent(reason: Int): HceConnectionEvent {
        return HceConnectionEvent(
            ConnectionSource(),
            ReaderConnectionEventType.CLOSED,
            reason,
            ReaderConnectionInfoType.INFO_NO_INFO
        )
    }

    /**
     * Info events carry -1 as their reason, as opened events do, so only closed events hold a real
     * reason.
     */
    fun createInfoEvent(info: ReaderConnectionInfoType): HceConnectionEvent {
        return HceConnectionEvent(
            ConnectionSource(),
            ReaderConnectionEventType.INFO,
            -1,
            info
        )
    }
}
