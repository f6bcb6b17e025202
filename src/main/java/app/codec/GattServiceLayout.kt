package app.codec

/** The GATT services a [ScanTask] serves: indices and the UUID bases they are derived from. */
interface GattServiceLayout {
    val serviceIndices: List<Int>
    val serviceUuidBase: String
    val characteristicUuidBase: String
    val descriptorUuid: String
}
