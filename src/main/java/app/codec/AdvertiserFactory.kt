/*
 * Creates a GATT server session for the peripheral role and wires the session's task callbacks to
 * the app's callbacks. createAdvertiser builds a GattServerSession on the given task queue, with a
 * ServiceLayout of the lock service codes and a SessionReporter. The reporter starts advertising
 * when the session starts, and stops advertising and ends the session when it stops. It asks the
 * peripheral callback for a protocol handler for each connecting device, and keeps accepted peers
 * by address so that a later disconnection reports the same peer object.
 */
package app.codec

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Builds the peripheral side's advertiser: a GATT server session that serves one service per lock service code
 * of the settings, advertises the first one while it runs, and reports to the peripheral's callbacks.
 */
open class AdvertiserFactory {
    /**
     * The type bounds on T require one callback object to fill all three reporter roles.
     */
    open fun <T> createAdvertiser(looper: TaskQueue, context: Context, callback: T, settings: BleScanConfig): ScanTask
            where T : PeripheralCallback, T : SessionCallback, T : AdvertisingCallback =
        GattServerSession(looper, context, SessionReporter(context, callback, callback, callback, settings),
            ServiceLayout(settings.getLockServiceCodes()))

    /** The services served: one per lock service code. */
    class ServiceLayout(override val serviceIndices: List<Int>) : GattServiceLayout {
        override val serviceUuidBase: String get() = SERVICE_UUID_BASE
        override val characteristicUuidBase: String get() = CHARACTERISTIC_UUID_BASE
        override val descriptorUuid: String get() = CLIENT_CONFIGURATION_UUID
    }

    private class SessionReporter(
        private val context: Context,
        private val peripheral: PeripheralCallback,
        private val session: SessionCallback,
        private val advertising: AdvertisingCallback,
        private val settings: BleScanConfig
    ) : ScanTaskCallbacks {
        /**
         * Holds the peers accepted by createProtocol, keyed by address; a second accepted
         * connection from the same address replaces the entry.
         */
        private val peers = HashMap<String, ScannedPeer>()
        private var advertiseCallback: AdvertiseCallback? = null

        override fun notifyStarted() {
            val indices = settings.getLockServiceCodes()
            val advertiser = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter?.bluetoothLeAdvertiser
            // With no lock service code there is nothing to advertise, and without an LE
            // advertiser none can start. Either way the stop is reported at once and no callback
            // is kept.
            if (indices.isEmpty() || advertiser == null) {
                advertising.onAdvertisingStopped()
                return
            }
            val callback = object : AdvertiseCallback() {
                override fun onStartFailure(errorCode: Int) {
                    advertiseCallback = null
                    advertising.onAdvertisingStopped()
                }
            }
            // Only the service of the first lock service code is advertised, although the layout
            // serves one service per code.
            val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(UuidDeriver.deriveUuidWithSuffix(SERVICE_UUID_BASE, indices[0])))
                .build()
            val advertiseSettings = AdvertiseSettings.Builder()
                .setAdvertiseMode(settings.getAdvertisingMode())
                .setConnectable(true)
                .build()
            // startAdvertising throws SecurityException when the advertise permission is missing,
            // and that is treated like a failed start.
            try {
                advertiser.startAdvertising(advertiseSettings, data, callback)
                advertiseCallback = callback
            } catch (e: SecurityException) {
                advertising.onAdvertisingStopped()
            }
        }

        /**
         * The field is cleared before stopping, so a repeated stop does nothing for advertising,
         * while the session end is still reported each time.
         */
        override fun notifyStopped() {
            val callback = advertiseCallback
            advertiseCallback = null
            if (callback != null) {
                try {
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                        ?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
                } catch (e: SecurityException) {
                    // Advertising ends with the permission anyway.
                }
                advertising.onAdvertisingStopped()
            }
            session.onSessionEnded()
        }

        /**
         * Every connection attempt is reported, even one that is then refused; returning null
         * refuses the connection.
         */
        override fun createProtocol(info: DeviceInfo): ProtocolHandler? {
            session.onConnectionAttempt()
            val peer = ScannedPeer(info.address(), info.name())
            val connection = peripheral.onDeviceScanned(peer) ?: return null
            if (!connection.accepts(info)) {
                // The peer took the lease: give it back.
                session.onDeviceStateChanged(peer, SessionState.CLOSED)
                return null
            }
            peers[info.address()] = peer
            return connection
        }

        override fun notifyDisconnected(info: DeviceInfo, state: SessionState) {
            // remove gives null for an address that was never accepted, so the session callback
            // can receive a null peer.
            session.onDeviceStateChanged(peers.remove(info.address()), state)
        }

        override fun notifyStateChanged(state: SessionState) {
            session.onSessionStateChanged(state)
        }
    }

    companion object {
        const val SERVICE_UUID_BASE = "6d6b0000-7365-7276-6963-650000000000"
        const val CHARACTERISTIC_UUID_BASE = "6d6b0000-6368-6172-6163-746572697374"
        const val CLIENT_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
