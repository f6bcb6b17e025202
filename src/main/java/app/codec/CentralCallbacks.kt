package app.codec

import java.util.concurrent.CopyOnWriteArrayList

/** Passes the readers the central side adds, updates and removes on to the listeners added here. */
class CentralCallbacks : DeviceListener {
    private val listeners = CopyOnWriteArrayList<DeviceListener>()

    fun addListener(listener: DeviceListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: DeviceListener) {
        listeners.remove(listener)
    }

    override fun notifyAdded(device: BleReaderDevice) = listeners.forEach { it.notifyAdded(device) }

    override fun notifyUpdated(device: BleReaderDevice) = listeners.forEach { it.notifyUpdated(device) }

    override fun notifyRemoved(device: BleReaderDevice) = listeners.forEach { it.notifyRemoved(device) }
}
