/*
 * Builds CODE-type events holding a numeric code and a name entry taken from an internal error
 * code.
 */
package app.codec

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class CodeEvent : BaseEvent {
    constructor(code: Int, errorCode: InternalErrorCode) : super(Event.Type.CODE, Pair(codeKey, code), Pair(nameKey, errorCode.name))

    /**
     * With no error code, the name entry is 0.
     */
    constructor(code: Int) : super(Event.Type.CODE, Pair(codeKey, code), Pair(nameKey, 0))

    companion object {
        private val codeKey = StringDecoder.decodeChars("", '\u00be', '\u0002')
        private val nameKey = StringDecoder.decodeTriple("", ':', 'F', '\u0003')
    }
}
