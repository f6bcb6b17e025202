/*
 * Supplies SDK-type super properties with one entry mapping propertyKey to 1; the companion init
 * overwrites propertyKey's declared initial value.
 */
package app.codec

internal class SdkProperties : SuperProperties(Event.Type.SDK) {
    companion object {
        var propertyKey: String = StringDecoder.decodeChars("", '\u0084', 5.toChar())
            private set

        init {
            propertyKey = StringDecoder.decodeTriple("", 'l', '\u00b6', 2.toChar())
        }
    }

    override val superProperties: Map<String, Number>
        get() = mapOf(
            propertyKey to 1
        )
}
