/*
 * Forwards Android GATT server callbacks to a GattServerSession. Most session work is posted as
 * tasks on a TaskQueue that is held only through a weak reference, so events are dropped once that
 * queue has been collected. Connection changes, MTU updates, subscription toggles, writes and
 * completed notifications each become one posted task. Write responses are sent at once on the
 * calling thread through the server passed to setGattServer. Service-added results go straight to
 * the optional listener without using the queue.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.lang.ref.WeakReference
import java.util.Arrays
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class GattCallback(
    taskQueue: TaskQueue,
    private val handler: GattServerSession,
    private val serviceAddedListener: ((Int, BluetoothGattService) -> Unit)? = null
) : BluetoothGattServerCallback() {

    private val logger: Logger = LoggerFactory.getLogger(GattCallback::class.java)!!
    /**
     * The callback does not keep the queue alive; after collection, every `?.post` is skipped and
     * the event is lost without any log.
     */
    private val taskQueueRef = WeakReference(taskQueue)
    /**
     * Stays null until setGattServer is called, and sendResponse does nothing while it is null, so
     * that call must come before any request needs a response.
     */
    private var gattServer: BluetoothGattServer? = null

    fun setGattServer(server: BluetoothGattServer) {
        gattServer = server
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        taskQueueRef.get()?.post {
            // Only connected and disconnected reach the session; intermediate states such as
            // connecting are ignored.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> handler.connectDevice(device)
                BluetoothProfile.STATE_DISCONNECTED -> handler.disconnectDevice(device)
            }
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        taskQueueRef.get()?.post {
            logger.info(decodeTriple("", 70.toChar(), 115.toChar(), 1.toChar()) + mtu)
            handler.setMtu(device, mtu)
        }
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onDescriptorWriteRequest(
            device, requestId, descriptor, preparedWrite, responseNeeded, offset, value
        )
        // The value is compared byte by byte with the standard enable and disable values; anything
        // else, such as enabling indications, matches neither branch but is still answered below.
        when {
            Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value) -> {
                logger.info(decodeTriple("", 69.toChar(), 138.toChar(), 1.toChar()) + device)
                taskQueueRef.get()?.post {
                    handler.subscribe(device, descriptor)
                    // Runs in the same task right after subscribe, so no other queued task can run
                    // between the two calls.
                    handler.onReadRequest(device)
                }
            }

            Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value) -> {
                logger.info(decodeTriple("", 175.toChar(), 4.toChar(), 3.toChar()) + device)
                taskQueueRef.get()?.post {
                    handler.unsubscribe(device)
                }
            }
        }

        // The reply always reports GATT_SUCCESS at offset 0 and echoes the written bytes,
        // whichever branch matched.
        if (responseNeeded) {
            descriptor.value = value
            sendResponse(device, requestId, value)
        }
    }

    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onCharacteristicWriteRequest(
            device, requestId, characteristic, preparedWrite, responseNeeded, offset,
            value
        )
        // The session handles the write later on the queue, so the success response below is sent
        // before the data has been processed.
        taskQueueRef.get()?.post { handler.onWriteRequest(device, value) }
        if (responseNeeded) {
            sendResponse(device, requestId, value)
        }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        taskQueueRef.get()?.post {
            when (status) {
                // A successful send calls onReadRequest again, the same call made after
                // subscribing, so each completed notification leads to one more call.
                BluetoothGatt.GATT_SUCCESS -> handler.onReadRequest(device)
                else -> logger.error("Got notification with status {}", status)
            }
        }
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        // Not posted; the listener runs on whatever thread delivers this callback.
        serviceAddedListener?.invoke(status, service)
    }
}
