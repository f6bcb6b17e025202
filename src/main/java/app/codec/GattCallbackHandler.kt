/*
 * Relays GATT client callbacks to a BaseGattConnector by posting each one onto a TaskQueue, so the
 * connector handles connection, discovery, MTU, subscription, write and notification events in
 * posting order on that queue rather than on the thread that called back. Descriptor writes are
 * reported as subscriptions and characteristic writes as written frames, whatever descriptor or
 * characteristic they concern. Notified values are copied before posting, so each queued task
 * keeps its own bytes even if the passed array changes later.
 */
package app.codec

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/** The GATT client callbacks of a [BaseGattConnector], handed to it on its task queue. */
class GattCallbackHandler(private val taskQueue: TaskQueue, private val connector: BaseGattConnector) :
    BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        taskQueue.post { connector.onConnectionStateChanged(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        taskQueue.post { connector.onServicesDiscovered(gatt, status) }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        taskQueue.post { connector.onMtuChanged(gatt, mtu, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        taskQueue.post { connector.onSubscribed(gatt, status) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        taskQueue.post { connector.onFrameWritten(gatt, status) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val frame = value.copyOf()
        taskQueue.post { connector.onFrameReceived(gatt, frame) }
    }

    @Deprecated("Before API 33")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Before API 33 the value is read from the characteristic itself; a null value posts
        // nothing to the connector.
        @Suppress("DEPRECATION")
        val frame = characteristic.value?.copyOf() ?: return
        taskQueue.post { connector.onFrameReceived(gatt, frame) }
    }
}
