package app.codec

import com.assaabloy.mobilekeys.api.ble.SessionState

/** Receives the course of a GATT session with a reader. */
interface SessionCallback {
    fun onSessionEnded()
    fun onConnectionAttempt()
    fun onAdvertisementReceived()
    fun onSessionStateChanged(state: SessionState)
    fun onDeviceStateChanged(peer: ScannedPeer?, state: SessionState)

    /** The reader's end of transmission (an [EndOfTransmission] frame). */
    fun onDataReceived(result: ByteArray)
    fun onFragmentReceived(data: ByteArray)
    fun onFragmentSent(data: ByteArray)

    /** [elapsedMillis]: milliseconds since the last frame. */
    fun onTimeout(timeoutType: TimeoutKind, elapsedMillis: Long)
}
