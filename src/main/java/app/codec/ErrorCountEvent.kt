/*
 * An ERROR-type event whose only count maps errorKey to -1. The companion's init block replaces
 * the initializer's decoded key when the class loads, so getErrorKey returns the second decoded
 * value.
 */
package app.codec

class ErrorCountEvent : BaseEvent(Event.Type.ERROR) {
    override val counts: Map<String, Number>
        get() {
        return mapOf(errorKey to -1)
    }

    companion object {
        private var errorKey: String = decodeChars("", 134.toChar(), 0.toChar())

        init {
            errorKey = decodeChars("", 124.toChar(), 5.toChar())
        }

        fun getErrorKey(): String {
            return errorKey
        }
    }
}
