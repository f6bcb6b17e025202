/*
 * Builds the ReaderEvent values for a reader's opening. connected gives OPENED with no result,
 * closed takes its type and status from the OpeningResult, and failed wraps the status in a new
 * result.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/** The events that tell the app's listeners how the opening of a reader goes. */
object ReaderEventFactory {
    enum class Kind { OPENED, CLOSED, FAILED }

    class ReaderEvent(
        val kind: Kind,
        val reader: Reader?,
        val openingType: OpeningType?,
        val result: OpeningResult?,
        val status: OpeningStatus?
    ) {
        /**
         * Shows the event's own status and falls back to the result's; an OPENED event has
         * neither, so it prints null.
         */
        override fun toString(): String = "$kind(${reader?.address()}, $openingType, ${status ?: result?.openingStatus})"
    }

    @JvmStatic
    fun connected(reader: Reader?, type: OpeningType?): ReaderEvent = ReaderEvent(Kind.OPENED, reader, type, null, null)

    @JvmStatic
    fun closed(reader: Reader?, result: OpeningResult): ReaderEvent =
        ReaderEvent(Kind.CLOSED, reader, result.openingType, result, result.openingStatus)

    @JvmStatic
    fun failed(reader: Reader?, type: OpeningType?, status: OpeningStatus): ReaderEvent =
        ReaderEvent(Kind.FAILED, reader, type, OpeningResult(status, null, type), status)
}
