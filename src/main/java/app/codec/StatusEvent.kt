package app.codec

/**
 * Builds a STATUS event that carries the given code under the companion's key, which getStatusKey
 * exposes for lookup.
 */
class StatusEvent(code: Int) : BaseEvent(
    Event.Type.STATUS,
    errorKey to code,
) {
    companion object {
        private var errorKey: String = decodeChars("", 36.toChar(), 1.toChar())

            /**
             * Runs after the property initializer, so the constructor and getStatusKey see only
             * this value.
             */
            init {
                errorKey = decodeTriple(
                    "",
                    60.toChar(),
                    210.toChar(),
                    0.toChar(),
                )
            }



            fun getStatusKey(): String {
            return errorKey
        }
    }
}
