package app.codec

import com.assaabloy.mobilekeys.api.ble.SessionState

/** What a [ScanTask] reports to and takes its protocol from while it runs. */
interface ScanTaskCallbacks {
    fun notifyStarted()
    fun notifyStopped()
    fun createProtocol(info: DeviceInfo): ProtocolHandler?
    fun notifyDisconnected(info: DeviceInfo, state: SessionState)
    fun notifyStateChanged(state: SessionState)
}
