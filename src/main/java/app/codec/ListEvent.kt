/*
 * Wraps a list of possibly null strings as a LIST-typed event under one key.
 */
package app.codec

class ListEvent(list: List<String?>) : BaseEvent(Event.Type.LIST, Pair(StringDecoder.decodeChars("", '\u0092', '\u0004'), list)) {
    companion object {
        @JvmField
        val listKey: String = StringDecoder.decodeTriple("", '\u00f0', 'u', '\u0001')
    }
}
