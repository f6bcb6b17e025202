package app.codec

import android.bluetooth.BluetoothDevice
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningType

/** What a GATT client connection to a reader exchanges with, and where its outcome goes. */
interface ConnectionPolicy {
    /** The exchange for [device], or null not to open it. */
    fun createProtocol(device: BluetoothDevice): ProtocolHandler?

    fun openingType(): OpeningType

    /** The opening ended: the reader's end of transmission, or the failure. */
    fun onResult(device: BluetoothDevice, result: OpeningResult)
}
