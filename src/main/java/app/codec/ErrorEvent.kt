/*
 * Builds ERROR-type events from an optional API exception and an optional integer, turning them
 * into a cause text and an error-code-name message, and reports a count of one for each event.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

class ErrorEvent(e: ApiException?, integer: Int?) : BaseEvent(Event.Type.ERROR, *pairsOf(e, integer)) {

    constructor(e: ApiException?) : this(e, null)

    override val counts: Map<String, Number>
        get() = Collections.singletonMap(countKey, 1)

    companion object {
        private val messageKey = StringDecoder.decodeChars("", 'J', '\u0000')
        private val causeKey = StringDecoder.decodeChars("", '\u00b0', '\u0002')
        private val countKey = StringDecoder.decodeTriple("", '\u00db', 'v', '\u0001')
        private fun pairsOf(e: ApiException?, integer: Int?): Array<Pair<String, String>> {
            val cause = buildString {
                if (integer != null) {
                    // The integer is wrapped between two fixed pieces; with a null integer the
                    // cause is only the stack trace, or empty when e is null too.
                    append(StringDecoder.decodeTriple("", '\u008b', '#', '\u0003')).append(integer).append(StringDecoder.decodeChars("", '»', '\u0002'))}
            } + (e?.let { ExceptionFormatter.stackTraceToString(it) } ?: "")
            val message = e?.errorCode?.name.orEmpty()
            return arrayOf(Pair(causeKey, cause), Pair(messageKey, message))
        }
    }
}
