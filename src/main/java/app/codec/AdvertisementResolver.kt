package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.EnumSet

/**
 * Resolves a reader's advertisement into its [ReaderRecord]: the service UUID, the communication profile in its
 * manufacturer data (or the default vendor data when it has none) and its local name.
 */
class AdvertisementResolver(private val defaultVendorData: ByteArray?) {

    private val unavailable = CommunicationProfile(
        CommunicationProfile.DEFAULT_VERSION, 0, 0, 0, 0, false, false, false,
        ByteArray(0), null, EnumSet.noneOf(OpeningType::class.java)
    )

    fun resolveConfig(scanRecord: ByteArray): ReaderRecord {
        val vendorData = ScanRecordParser.parseManufacturerData(scanRecord) ?: defaultVendorData
        return ReaderRecord(
            ScanRecordParser.parseServiceUuid(scanRecord),
            parseProfile(vendorData),
            ScanRecordParser.parseLocalName(scanRecord),
            null
        )
    }

    private fun parseProfile(vendorData: ByteArray?): CommunicationProfile {
        if (vendorData == null || vendorData.size < 3) return unavailable
        val buffer = ByteBuffer.wrap(vendorData).order(ByteOrder.LITTLE_ENDIAN)
        val companyId = buffer.getShort()
        return CommunicationProfile.parse(buffer.order(ByteOrder.BIG_ENDIAN), companyId, unavailable)
    }
}
