package app.codec

/**
 * Reader registry that reports its changes to [readerCache] and posts them on [eventBus] as [DeviceEvent]s.
 */
abstract class DeviceFactory<T : BleReaderDevice>(
    scanPolicy: ScanPolicy,
    taskQueue: TaskQueue,
    eventBus: EventBus,
    readerCache: ReaderCache
) : DeviceRegistry<T>(scanPolicy, taskQueue, BusListener(eventBus, readerCache), readerCache) {

    /** A reader added, updated or removed by the registry (a snapshot). */
    class DeviceEvent(val kind: Kind, val device: BleReaderDevice) {
        enum class Kind { ADDED, UPDATED, REMOVED }
    }

    private class BusListener(private val eventBus: EventBus, private val cache: ReaderCache) : DeviceListener {
        override fun notifyAdded(device: BleReaderDevice) {
            cache.notifyAdded(device)
            eventBus.post(DeviceEvent(DeviceEvent.Kind.ADDED, device))
        }

        override fun notifyUpdated(device: BleReaderDevice) {
            cache.notifyUpdated(device)
            eventBus.post(DeviceEvent(DeviceEvent.Kind.UPDATED, device))
        }

        override fun notifyRemoved(device: BleReaderDevice) {
            cache.notifyRemoved(device)
            eventBus.post(DeviceEvent(DeviceEvent.Kind.REMOVED, device))
        }
    }
}
