package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningStatus

/** The frame with which a reader ends an exchange: header, status code, then the status payload. */
class EndOfTransmission(private val frame: ByteArray) {
    fun status(): OpeningStatus =
        if (frame.size > 1) OpeningStatus.fromCode(frame[1].toInt()) else OpeningStatus.UNKNOWN

    fun detail(): ByteArray = if (frame.size > 2) frame.copyOfRange(2, frame.size) else ByteArray(0)

    companion object {
        /** Frame header: more fragments of the same APDU follow. */
        const val MORE: Byte = 0x01

        /** Frame header: last (or only) fragment of an APDU. */
        const val LAST: Byte = 0x00

        /** Frame header: end of transmission. */
        const val EOT: Byte = 0xEE.toByte()

        @JvmStatic
        fun isEndOfTransmission(frame: ByteArray): Boolean = frame.isNotEmpty() && frame[0] == EOT
    }
}
