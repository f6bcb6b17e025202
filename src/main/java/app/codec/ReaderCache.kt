package app.codec

import java.util.concurrent.ConcurrentHashMap

/**
 * The registry's listener and notifier: keeps the latest snapshot of every reader in range and passes
 * each change on to [listener] and each lifecycle call to [lifecycles] (ModeController, the scanner).
 */
class ReaderCache(
    private val listener: DeviceListener?,
    vararg lifecycles: ScanLifecycle
) : DeviceListener, ScanLifecycle {
    private val lifecycles = lifecycles.toMutableList()
    private val readers = ConcurrentHashMap<String, BleReaderDevice>()

    fun addLifecycle(lifecycle: ScanLifecycle) {
        lifecycles.add(lifecycle)
    }

    fun readers(): List<BleReaderDevice> = readers.values.toList()

    override fun notifyAdded(device: BleReaderDevice) {
        readers[device.address()] = device
        listener?.notifyAdded(device)
    }

    override fun notifyUpdated(device: BleReaderDevice) {
        readers[device.address()] = device
        listener?.notifyUpdated(device)
    }

    override fun notifyRemoved(device: BleReaderDevice) {
        readers.remove(device.address())
        listener?.notifyRemoved(device)
    }

    override fun onFirstReader() = lifecycles.forEach { it.onFirstReader() }

    override fun onNoReaders() = lifecycles.forEach { it.onNoReaders() }

    override fun onConnectableReaders() = lifecycles.forEach { it.onConnectableReaders() }

    override fun onNoConnectableReaders() = lifecycles.forEach { it.onNoConnectableReaders() }
}
