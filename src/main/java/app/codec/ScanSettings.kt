/*
 * Exposes, as read-only properties and getters, the values that drive advertising: name, timing,
 * signal thresholds, transmit power, radio options and the filters applied to readers. Nothing
 * here holds state; each implementation decides where the values come from.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningType

/** What the phone advertises and looks for when it serves readers as a peripheral. */
interface ScanSettings {
    val scanPeriod: Long
    val advertisedName: String
    val manufacturerFilter: String
    val tagNamespace: String
    val isFilterEnabled: Boolean
    fun isLegacyScan(): Boolean
    fun getDeviceNameFilter(): String?
    fun getLockServiceCodes(): List<Int>
    fun getVendorId(): Int
    fun isBackgroundAllowed(): Boolean
    fun isRepeating(): Boolean
    fun isActive(): Boolean
    fun getRssiThreshold(): Int
    fun getRssiNear(): Int
    fun getRssiFar(): Int
    fun getTxPower(): Int
    fun getPhyMask(): Int
    fun getAdvertisingMode(): Int
    fun getSupportedOpeningTypes(): Set<OpeningType>
    fun getGroupFilter(): String?
    fun getAddressFilter(): String?
}
