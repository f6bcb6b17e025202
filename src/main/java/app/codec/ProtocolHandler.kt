package app.codec

/** One side of the framed APDU exchange with a reader over a GATT characteristic. */
interface ProtocolHandler {
    /** Whether the exchange can start with [info]; opens what it needs. */
    fun accepts(info: DeviceInfo): Boolean

    /** A frame is coming: the waits for the reader stop. */
    fun prepare()

    fun receive(frame: ByteArray)

    fun hasPendingData(): Boolean

    /** The next frame to send; call only while [hasPendingData]. */
    fun getPendingData(): ByteArray

    fun setMtu(mtu: Int)

    /** The reader went away: drops what is pending and closes what was opened. */
    fun reset()
}
