package app.codec

/**
 * Hands out the connections for readers. Unless [concurrent], a new connection is refused while the last one
 * still has its applet session open.
 */
class CallbackHub(private val concurrent: Boolean) {
    private var last: DeviceConnection? = null

    @Synchronized
    fun connect(
        settings: BleConnectionSettings,
        callback: SessionCallback,
        looper: TaskQueue,
        provider: ConfigProvider
    ): DeviceConnection? {
        if (!concurrent && last?.isOpen == true) return null
        return DeviceConnection(provider, callback, looper, settings).also { last = it }
    }
}
