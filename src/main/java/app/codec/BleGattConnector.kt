/*
 * Opens a GATT client connection to a device with the autoConnect flag taken from the inherited
 * connect options, then calls a method looked up by name on the returned GATT object. The
 * overridden hooks do nothing when a connection is lost, and shouldRetryConnection returns false
 * in every case.
 */
package app.codec

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
internal open class BleGattConnector(context: Context, taskQueue: TaskQueue,
                                             gattServices: Map<Int, UuidPair>,
                                             connectionPolicy: ConnectionPolicy,
                                             connectionSettings: BleConnectionSettings,
                                             variant: BleConnectionSettings.Variant)
    : BaseGattConnector(context, taskQueue, gattServices, connectionPolicy, connectionSettings, variant)
{
    private val log: Logger = LoggerFactory.getLogger(BleGattConnector::class.java)
    override fun connectGatt(device: BluetoothDevice, callback: GattCallbackHandler): BluetoothGatt? {
        // The returned GATT is passed straight to refreshGattCache and then returned unchanged.
        val gatt = device.connectGatt(context, connectOptions().autoConnect(), callback)
        refreshGattCache(gatt)
        return gatt
    }

    override fun onConnectionLost(gatt: BluetoothGatt, status: Int) {
    }

    override fun logStatus(status: Int) {
        // Builds text from a string decoded at run time, followed by the status number and a
        // closing parenthesis.
        StringBuilder(oooomm.bД0414ДДД04140414("", '\u00de', 'd', '\u0001')).append(status).append(')')
    }

    override fun shouldRetryConnection(gatt: BluetoothGatt): Boolean {
        return false
    }

    /**
     * Invokes a method looked up by name on the GATT via reflection; failures are ignored.
     */
    private fun refreshGattCache(gatt: BluetoothGatt) {
        // Any exception from the lookup or the invocation, including a missing method, is
        // swallowed, so connectGatt still returns the GATT.
        try {
            gatt.javaClass.getMethod(oooomm.bД0414ДДД04140414("", '\b', '\u00bd', '\u0000')).invoke(gatt)
        } catch (ignored: Exception) {
        }
    }
}
