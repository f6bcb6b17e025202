/*
 * Makes the scan-side reader objects for a DeviceFactory: each new identifier gets a BleScanReader
 * with its own signal filter from filterCreator.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

class ReaderRegistry(
    scanPolicy: ScanPolicy,
    taskQueue: TaskQueue,
    eventBus: EventBus,
    readerCache: ReaderCache,
    private val filterCreator: SignalFilterCreator
) : DeviceFactory<Reader>(scanPolicy, taskQueue, eventBus, readerCache) {

    override fun createDevice(identifier: String, descriptor: ReaderRecord): BleScanReader =
        BleScanReader(identifier, descriptor.label, descriptor, filterCreator.createFilter(identifier))

    override fun snapshot(reader: Reader): Reader {
        // Every reader here comes from createDevice; any other Reader type would throw
        // ClassCastException.
        val bleReader = reader as BleScanReader
        return bleReader.toScanRecord() as Reader
    }
}
