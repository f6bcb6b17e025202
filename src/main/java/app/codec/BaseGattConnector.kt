/*
 * Runs one reader opening at a time as a GATT client, with every step on the task queue. open
 * checks for the code's service and the policy's protocol, then on the queue records the device,
 * UUIDs and protocol and connects. The connection, MTU, discovery, subscription, frame and write
 * callbacks then drive the steps in that order, and each one ignores a BluetoothGatt that is no
 * longer current. Failures, the connect timeout, exhausted retries and the reader's end of
 * transmission all end in finish, which clears the shared state and hands the OpeningResult to the
 * policy once.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import java.util.UUID

/**
 * Opens a reader as GATT client: connects, discovers the reader's service for a lock service code, subscribes
 * to its characteristic, then passes the frames the reader notifies to the protocol of [connectionPolicy] and
 * writes back what it has pending, one frame per write, until the reader's end of transmission. The outcome
 * goes to [connectionPolicy] as an OpeningResult. All work runs on [taskQueue].
 */
abstract class BaseGattConnector(
    protected val context: Context,
    private val taskQueue: TaskQueue,
    private val gattServices: Map<Int, UuidPair>,
    private val connectionPolicy: ConnectionPolicy,
    private val connectionSettings: BleConnectionSettings,
    private val variant: BleConnectionSettings.Variant
) {
    /**
     * Non-null from open until finish; finish returns early without it, so an opening reports at
     * most one result.
     */
    private var device: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null
    private var uuids: UuidPair? = null
    private var protocol: ProtocolHandler? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * True while a characteristic write is outstanding, so only one frame is in flight at a time.
     */
    private var writing = false
    private var retries = 0
    /**
     * A single instance, so remove cancels exactly the timer that postDelayed queued.
     */
    private val connectTimeout = Runnable { finish(OpeningStatus.TIMED_OUT) }

    abstract fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt?

    /** A connection ended before the end of transmission, with [status]. */
    abstract fun onConnectionLost(gatt: BluetoothGatt, status: Int)

    abstract fun logStatus(status: Int)

    abstract fun shouldRetryConnection(gatt: BluetoothGatt): Boolean

    fun connectOptions(): BleConnectionSettings = connectionSettings

    /** Opens [device] for [lockServiceCode]; false if the code has no service or the opening was refused. */
    fun open(device: BluetoothDevice, lockServiceCode: Int): Boolean {
        val pair = gattServices[lockServiceCode] ?: return false
        // These checks run on the caller's thread; true only means the opening was queued, and its
        // result comes later through the policy.
        val exchange = connectionPolicy.createProtocol(device) ?: return false
        if (!exchange.accepts(DeviceInfo(device.address, null))) return false
        taskQueue.post {
            this.device = device
            this.uuids = pair
            this.protocol = exchange
            retries = 0
            connect(device)
        }
        return true
    }

    private fun connect(device: BluetoothDevice) {
        val opened = try {
            connectGatt(device, GattCallbackHandler(taskQueue, this))
        } catch (e: SecurityException) {
            null
        }
        if (opened == null) {
            finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
            return
        }
        gatt = opened
        // Removing the timer before posting restarts it on a retry instead of leaving two pending.
        // For example, with a 10000 ms timeout each attempt gets its own 10000 ms to connect.
        taskQueue.remove(connectTimeout)
        taskQueue.postDelayed(connectTimeout, connectionSettings.getConnectionTimeout().toLong())
    }

    internal fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Callbacks from a closed earlier attempt carry a different BluetoothGatt and are dropped
        // here.
        if (gatt !== this.gatt) return
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            taskQueue.remove(connectTimeout)
            // When an MTU request is accepted, discovery waits for onMtuChanged; a refused request
            // goes straight to discovery.
            if (connectionSettings.shouldNegotiateMtu() && gatt.requestMtu(MAX_MTU)) return
            discover(gatt)
            return
        }
        // Intermediate states reported with success are ignored; any failing status, or a
        // disconnect, ends this connection.
        if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) return
        onConnectionLost(gatt, status)
        logStatus(status)
        gatt.close()
        val device = this.device
        // Retries are counted per opening, so getMaxRetries of 2 allows up to three connection
        // attempts. characteristic and writing are cleared so the next connection rediscovers and
        // writes afresh.
        if (device != null && shouldRetryConnection(gatt) && retries < connectionSettings.getMaxRetries()) {
            retries++
            characteristic = null
            writing = false
            connect(device)
        } else {
            this.gatt = null
            finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        }
    }

    internal fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (gatt !== this.gatt) return
        if (status == BluetoothGatt.GATT_SUCCESS) protocol?.setMtu(mtu)
        // Discovery follows even a failed MTU change; once the characteristic is set, a later MTU
        // change does not start discovery again.
        if (characteristic == null) discover(gatt)
    }

    // Phone models that need the workarounds get a pause before discovery.
    private fun discover(gatt: BluetoothGatt) {
        val delay = if (variant == BleConnectionSettings.Variant.MATCHED) DISCOVERY_DELAY else 0L
        taskQueue.postDelayed({
            // Checked again after the delay, because the opening may have finished or moved to a
            // new connection in the meantime.
            if (gatt === this.gatt && !gatt.discoverServices()) finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        }, delay)
    }

    internal fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt) return
        val pair = uuids
        val found = pair?.let { gatt.getService(it.serviceUuid)?.getCharacteristic(it.characteristicUuid) }
        if (status != BluetoothGatt.GATT_SUCCESS || found == null) {
            finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
            return
        }
        characteristic = found
        gatt.setCharacteristicNotification(found, true)
        val descriptor = found.getDescriptor(CLIENT_CONFIGURATION)
        // A characteristic without the client configuration descriptor is treated as subscribed at
        // once.
        if (descriptor == null) {
            onSubscribed(gatt, BluetoothGatt.GATT_SUCCESS)
            return
        }
        val enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val written = if (Build.VERSION.SDK_INT >= 33) {
            // From API 33, writeDescriptor returns a status code where 0 means success; older
            // versions return a boolean.
            gatt.writeDescriptor(descriptor, enable) == 0
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = enable
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
        if (!written) finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
    }

    internal fun onSubscribed(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
            return
        }
        // The reader sends the first command now.
        protocol?.prepare()
    }

    internal fun onFrameReceived(gatt: BluetoothGatt, frame: ByteArray) {
        val exchange = protocol ?: return
        if (gatt !== this.gatt) return
        // prepare is called before each received frame, and the end-of-transmission check runs
        // only after the protocol has seen the frame.
        exchange.prepare()
        exchange.receive(frame)
        if (EndOfTransmission.isEndOfTransmission(frame)) {
            val eot = EndOfTransmission(frame)
            finish(OpeningResult(eot.status(), eot.detail(), connectionPolicy.openingType()))
            return
        }
        sendPending(gatt)
    }

    internal fun onFrameWritten(gatt: BluetoothGatt, status: Int) {
        if (gatt !== this.gatt) return
        writing = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
            finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
            return
        }
        sendPending(gatt)
    }

    private fun sendPending(gatt: BluetoothGatt) {
        val exchange = protocol ?: return
        val target = characteristic ?: return
        // A frame is written only after the previous write has completed; onFrameWritten clears
        // the flag and calls back here for the next one.
        if (writing || !exchange.hasPendingData()) return
        val frame = exchange.getPendingData()
        writing = true
        val type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        val sent = if (Build.VERSION.SDK_INT >= 33) {
            gatt.writeCharacteristic(target, frame, type) == 0
        } else {
            @Suppress("DEPRECATION")
            target.value = frame
            target.writeType = type
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(target)
        }
        if (!sent) finish(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
    }

    private fun finish(status: OpeningStatus) =
        finish(OpeningResult(status, null, connectionPolicy.openingType()))

    private fun finish(result: OpeningResult) {
        // Returns early for a timeout or callback that arrives after the opening has already
        // finished.
        val device = this.device ?: return
        taskQueue.remove(connectTimeout)
        gatt?.let {
            try {
                it.disconnect()
                it.close()
            } catch (e: SecurityException) {
                // Closed with the permission anyway.
            }
        }
        gatt = null
        protocol?.reset()
        protocol = null
        characteristic = null
        writing = false
        // All state is cleared before onResult, so the policy sees the connector idle and can open
        // again.
        this.device = null
        connectionPolicy.onResult(device, result)
    }

    companion object {
        private const val MAX_MTU = 517
        private const val DISCOVERY_DELAY = 600L
        private val CLIENT_CONFIGURATION: UUID = UUID.fromString(AdvertiserFactory.CLIENT_CONFIGURATION_UUID)
    }
}
