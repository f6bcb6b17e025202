/*
 * Builds the peripheral gate as a ScanController so that the shared scan lifecycle drives it.
 * Starting and stopping only tell the PeripheralCallback that the gate resumed or paused.
 * Reader-count events pause, resume or restart it, and the first reader suspends it and ends
 * discovery.
 */
package app.codec

import android.content.Context

/** Builds the peripheral side's gate: while it runs, readers that connect are taken; it needs Bluetooth on. */
object ConnectionFactory {
    @JvmStatic
    fun createConnection(
        context: Context,
        looper: TaskQueue,
        settings: BleScanConfig,
        callback: PeripheralCallback
    ): ScanController = PeripheralGate(context, looper, callback)

    private class PeripheralGate(context: Context, looper: TaskQueue, private val callback: PeripheralCallback) :
        ScanController(context, looper, Errors(callback), null) {

        override fun startScan(): Boolean {
            // Returns false without reporting a resume when Bluetooth is off.
            if (!isBluetoothEnabled) return false
            callback.onScanResumed()
            return true
        }

        override fun stopScan(): Boolean {
            callback.onScanPaused()
            return true
        }

        override fun onFirstReader() {
            suspendScanning()
            callback.onDiscoveryFinished()
        }

        override fun onNoReaders() = pause()
        override fun onConnectableReaders() = resume()
        override fun onNoConnectableReaders() = restartScan()
    }

    private class Errors(private val callback: PeripheralCallback) : ScanResultListener {
        /**
         * Hands each packet back with recycle, since the gate does not read advertisement
         * contents.
         */
        override fun onScanResult(packet: PooledPacket) = packet.recycle()
        override fun onScanError(code: Int) = callback.onScanError(code)
    }
}
