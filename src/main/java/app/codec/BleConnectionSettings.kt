package app.codec

/** How connections with readers are made and timed. */
interface BleConnectionSettings {
    /** Whether this phone model is one that needs the connection workarounds. */
    enum class Variant { MATCHED, UNMATCHED }

    fun getMaxRetries(): Int
    fun getMaxConnections(): Int
    fun getConnectionPriority(): Int
    fun shouldNegotiateMtu(): Boolean
    fun getConnectionTimeout(): Int
    fun getDisconnectionTimeout(): Int
    fun getApduTimeout(): Int
    fun getApduFragmentTimeout(): Int
    fun getEotPayload(): ByteArray
    fun autoConnect(): Boolean
    fun transportFlags(): Int
    fun physicalFlags(): Int
}
