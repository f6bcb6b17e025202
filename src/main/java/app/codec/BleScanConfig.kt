/*
 * Supplies a fixed BLE scan and connection configuration in which the lock service codes come from
 * the constructor and every other value is hard-coded or decoded when read. createDefaultRecord
 * builds its ReaderProfile from this class's own radio getters. Changing getTxPower, the RSSI
 * getters or getSupportedOpeningTypes therefore changes both the scan settings and the default
 * record.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

class BleScanConfig(private val lockServiceCodes: List<Int>) :
    ScanSettings, BleConnectionSettings {

    fun createDefaultRecord(): DefaultReaderRecord {
        // Each call generates a fresh random UUID, so two records built from the same config never
        // share an identifier.
        return DefaultReaderRecord(
            UUID.randomUUID(),
            ReaderProfile(
                protocolVersion = 1,
                txPower = getTxPower(),
                rssiFar = getRssiFar(),
                rssiNear = getRssiNear(),
                rssiThreshold = getRssiThreshold(),
                milliMeteringAllowed = false,
                supportsMultiKey = false,
                supportsSharedKey = false,
                extraInfo = null,
                extraInfoBytes = null,
                supportedOpeningTypes = getSupportedOpeningTypes()
            ),
            groupName = "",
            pid = 0
        )
    }

    override val scanPeriod: Long get() = 1000L

    override fun isLegacyScan(): Boolean {
        return false
    }

    override fun getDeviceNameFilter(): String? {
        return null
    }

    /**
     * Decoded again on every read rather than stored.
     */
    override val advertisedName: String
        get() = StringDecoder.decodeChars("", 'r', '\u0001')

    override val manufacturerFilter: String
        get() = StringDecoder.decodeChars("", '\u00bc', '\u0005')

    override val tagNamespace: String
        get() = StringDecoder.decodeTriple("", '\u001a', 's', '\u0003')

    /**
     * Returns the exact list instance passed to the constructor, so later changes a caller makes
     * to a mutable list show up here.
     */
    override fun getLockServiceCodes(): List<Int> {
        return lockServiceCodes
    }

    override fun getVendorId(): Int {
        return 302
    }

    override val isFilterEnabled: Boolean get() = true
    override fun isBackgroundAllowed(): Boolean {
        return false
    }

    override fun isRepeating(): Boolean {
        return false
    }

    override fun isActive(): Boolean {
        return true
    }

    /**
     * With these numbers, a reading of -70 dBm clears the -75 threshold but is still weaker than
     * the -65 near and far levels.
     */
    override fun getRssiThreshold(): Int {
        return -75
    }

    override fun getRssiNear(): Int {
        return -65
    }

    override fun getRssiFar(): Int {
        // Far and near are both -65, so the two levels do not separate any distance band.
        return -65
    }

    override fun getTxPower(): Int {
        return -39
    }

    override fun getPhyMask(): Int {
        return 0
    }

    override fun getAdvertisingMode(): Int {
        return 0
    }

    /**
     * Proximity is the only opening type; createDefaultRecord advertises this same set.
     */
    override fun getSupportedOpeningTypes(): Set<OpeningType> {
        return setOf(OpeningType.PROXIMITY)
    }

    override fun getMaxRetries(): Int {
        return 2
    }

    override fun getMaxConnections(): Int {
        return 2
    }

    override fun getGroupFilter(): String? {
        return null
    }

    override fun getAddressFilter(): String? {
        return null
    }

    override fun getConnectionPriority(): Int {
        return 0
    }

    override fun shouldNegotiateMtu(): Boolean {
        return true
    }

    override fun getConnectionTimeout(): Int {
        return 2000
    }

    override fun getDisconnectionTimeout(): Int {
        return 5000
    }

    override fun getApduTimeout(): Int {
        return 500
    }

    /**
     * The fragment timeout is a fifth of the 500 APDU timeout.
     */
    override fun getApduFragmentTimeout(): Int {
        return 100
    }

    override fun getEotPayload(): ByteArray {
        // A new empty array is built on each call, so no caller shares an array with another.
        return byteArrayOf()
    }

    override fun autoConnect(): Boolean {
        return false
    }

    override fun transportFlags(): Int {
        return 0
    }

    override fun physicalFlags(): Int {
        return 0
    }
}
