package app.codec

/** A card-side session that answers a reader's APDUs. */
interface CardSession {
    val needsReadback: Boolean
    val isSessionOpen: Boolean
    fun getErrorCode(): Int
    fun getErrorMessage(): String?
    fun initialize(): ByteArray?
    fun close()
    fun transceive(bytes: ByteArray): ByteArray
}
