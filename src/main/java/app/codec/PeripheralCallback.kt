package app.codec

/** Receives what the peripheral side finds: readers that connect, and the state of accepting them. */
interface PeripheralCallback {
    fun onDiscoveryFinished()
    fun onScanResumed()
    fun onScanPaused()

    /** A reader connected: the connection to exchange with it, or null to refuse it. */
    fun onDeviceScanned(device: ScannedPeer): DeviceConnection?
    fun onScanError(code: Int)
}
