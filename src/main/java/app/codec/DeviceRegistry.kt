/*
 * Keeps readers in a synchronized map keyed by the name of the packet that announced them.
 * addOrUpdate creates or refreshes a reader and hands the listener a snapshot from the subclass.
 * The first reader starts a TimedQueue whose ExpiryTimer calls removeExpired with the
 * elapsed-realtime clock. Each removed reader is reported as a snapshot. connectableCount follows
 * readers whose source flags report isReverse, and it drives the ScanLifecycle callbacks for
 * connectable readers.
 */
package app.codec

import java.util.Collections

import org.slf4j.LoggerFactory

abstract class DeviceRegistry<T: BleReaderDevice>(
    private val settings: ScanPolicy,
    taskQueue: TaskQueue,
    private val listener: DeviceListener,
    private val notifier: ScanLifecycle,
) {
    private val logger = LoggerFactory.getLogger(DeviceRegistry::class.java)
    private val devices = Collections.synchronizedMap(mutableMapOf<String, T>())
    private val expiryTimer = ExpiryTimer(devices, this::removeExpired)
    private val cleanupScheduler = TimedQueue(taskQueue, expiryTimer, settings.scanCleanupInterval())
    private val vendorData = AdvertisementResolver(settings.defaultAdvertisementVendorData())
    /**
     * The count grows only when a new reader with reverse flags is created. It shrinks when such a
     * reader expires, and clear sets it back to zero.
     */
    private var connectableCount = 0

    fun getDevices() = sortedDevices()

    fun findByAddress(address: String): T? {
        return devices.values.firstOrNull { it.address().equals(address, ignoreCase = true) }
    }

    fun stopScanning() {
        cleanupScheduler.stop()
        cancelCleanup()
    }

    fun resetScanning() {
        cleanupScheduler.stop()
    }

    fun clear() {
        devices.clear()
        connectableCount = 0
    }

    fun addOrUpdate(packet: PooledPacket): T {
        // Emptiness is read before the insert. The scheduler start and onFirstReader therefore
        // fire only when a packet turns an empty registry into a non-empty one.
        val wasEmpty = devices.isEmpty()
        var notifyAdd = false
        val address = packet.getName()
        val config = vendorData.resolveConfig(packet.getData())
        // The key is the packet name, matched exactly. findByAddress compares addresses ignoring
        // case. The factory block runs only for an unseen name, and only that path marks the
        // reader as added.
        val device = devices.getOrPut(address) {
            notifyAdd = true
            createDevice(address, config).apply {
                if (getSource().getFlags().isReverse()) connectableCount++
            }
        }
        // Every packet updates the reader, including the packet that created it, using the config
        // resolved from that packet's vendor data.
        device.update(packet, config, settings.rssiSensitivity())
        if (wasEmpty) {
            cleanupScheduler.start()
            notifier.onFirstReader()
        }
        // One of the two connectable callbacks fires on every packet, not only when the count
        // changes.
        if (connectableCount > 0) notifier.onConnectableReaders() else notifier.onNoConnectableReaders()
        val snapshot = snapshot(device)
        if (notifyAdd) {
            listener.notifyAdded(snapshot)
        } else {
            listener.notifyUpdated(snapshot)
        }
        return snapshot
    }

    abstract fun createDevice(address: String, config: ReaderRecord): T

    abstract fun snapshot(device: T): T

    private fun cancelCleanup() {
        cleanupScheduler.cancel()
    }

    fun removeExpired(now: Long) {
        val hasDevices = devices.isNotEmpty()
        // For example, with now at 50 000 and scanTimeout at 10 000, the cutoff is 40 000. A
        // reader last stamped at 39 000 is removed, and one stamped at 41 000 stays.
        val expiry = now - settings.scanTimeout()
        devices.entries.removeAll { tuple ->
            val device = tuple.value
            if (expiry > device.getRssiFilter().getTimestamp()) {
                logger
                val flags = device.getSource().getFlags()
                if (flags.isReverse()) {
                    connectableCount -= 1
                    if (connectableCount <= 0) {
                        logger
                        notifier.onNoConnectableReaders()
                    }
                }
                val element = snapshot(device)
                listener.notifyRemoved(element)
                return@removeAll true
            }
            false
        }
        // onNoReaders fires only when this pass turned a non-empty map into an empty one.
        if (devices.isEmpty() && hasDevices) {
            notifier.onNoReaders()
        }
    }

    private fun hasDevices() = devices.isNotEmpty()

    private fun sortedDevices() =
        devices.values.sortedByDescending { it.getRssiFilter().getPriority() }
}
