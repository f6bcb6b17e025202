package app.codec

import android.os.SystemClock
import java.io.ByteArrayOutputStream

/**
 * The phone's side of the framed APDU exchange with a reader: frames the reader sends are joined into command
 * APDUs, each is answered by the applet session of [provider], and the response goes back cut into frames that
 * fit the MTU. A frame starts with a header: [EndOfTransmission.MORE], [EndOfTransmission.LAST] or
 * [EndOfTransmission.EOT]. A reader that stays silent too long is reported to [callback] as a timeout.
 */
class DeviceConnection(
    private val provider: ConfigProvider,
    private val callback: SessionCallback,
    private val looper: TaskQueue,
    private val settings: BleConnectionSettings
) : ProtocolHandler {
    private val command = ByteArrayOutputStream()
    private val outgoing = ArrayDeque<ByteArray>()
    private var card: CardSession? = null
    private var payloadSize = DEFAULT_MTU - ATT_HEADER - 1
    private var lastActivity = SystemClock.elapsedRealtime()
    private var waitingFor = TimeoutKind.CONNECTION
    private val timeout = Runnable {
        callback.onTimeout(waitingFor, SystemClock.elapsedRealtime() - lastActivity)
    }

    /** Whether the applet session is open: from [accepts] to the end of transmission or [reset]. */
    val isOpen: Boolean
        get() = card != null

    override fun accepts(info: DeviceInfo): Boolean {
        if (card != null) return true
        val session = provider.loadConfig()
        try {
            session.initialize()
        } catch (e: OperationException) {
            return false
        }
        card = session
        waitFor(TimeoutKind.CONNECTION, settings.getConnectionTimeout())
        return true
    }

    override fun prepare() {
        looper.remove(timeout)
        lastActivity = SystemClock.elapsedRealtime()
    }

    override fun receive(frame: ByteArray) {
        if (frame.isEmpty()) return
        callback.onFragmentReceived(frame)
        when (frame[0]) {
            EndOfTransmission.EOT -> {
                close()
                callback.onDataReceived(frame)
            }
            EndOfTransmission.MORE -> {
                command.write(frame, 1, frame.size - 1)
                waitFor(TimeoutKind.FRAGMENT, settings.getApduFragmentTimeout())
            }
            else -> {
                command.write(frame, 1, frame.size - 1)
                val apdu = command.toByteArray()
                command.reset()
                queue(answer(apdu))
            }
        }
    }

    private fun answer(apdu: ByteArray): ByteArray {
        val session = card ?: return SW_CONDITIONS_NOT_SATISFIED
        return try {
            session.transceive(apdu)
        } catch (e: OperationException) {
            SW_CONDITIONS_NOT_SATISFIED
        }
    }

    private fun queue(response: ByteArray) {
        var offset = 0
        do {
            val end = minOf(response.size, offset + payloadSize)
            val frame = ByteArray(1 + end - offset)
            frame[0] = if (end < response.size) EndOfTransmission.MORE else EndOfTransmission.LAST
            System.arraycopy(response, offset, frame, 1, end - offset)
            outgoing.addLast(frame)
            offset = end
        } while (offset < response.size)
    }

    override fun hasPendingData(): Boolean = outgoing.isNotEmpty()

    override fun getPendingData(): ByteArray {
        val frame = outgoing.removeFirst()
        callback.onFragmentSent(frame)
        if (outgoing.isEmpty() && card != null) {
            waitFor(TimeoutKind.APDU, settings.getApduTimeout())
        }
        return frame
    }

    override fun setMtu(mtu: Int) {
        payloadSize = maxOf(1, mtu - ATT_HEADER - 1)
    }

    override fun reset() {
        command.reset()
        outgoing.clear()
        close()
    }

    private fun waitFor(kind: TimeoutKind, millis: Int) {
        looper.remove(timeout)
        waitingFor = kind
        lastActivity = SystemClock.elapsedRealtime()
        looper.postDelayed(timeout, millis.toLong())
    }

    private fun close() {
        looper.remove(timeout)
        card?.close()
        card = null
    }

    companion object {
        const val DEFAULT_MTU = 23
        private const val ATT_HEADER = 3
        private val SW_CONDITIONS_NOT_SATISFIED = byteArrayOf(0x69, 0x85.toByte())
    }
}
