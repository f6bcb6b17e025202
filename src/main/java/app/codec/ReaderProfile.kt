package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion

/** Profile assumed for a reader that connects without having been seen advertising one. */
class ReaderProfile(
    val protocolVersion: Int,
    val txPower: Int,
    val rssiFar: Int,
    val rssiNear: Int,
    val rssiThreshold: Int,
    val milliMeteringAllowed: Boolean,
    val supportsMultiKey: Boolean,
    val supportsSharedKey: Boolean,
    val extraInfo: String?,
    val extraInfoBytes: ByteArray?,
    val supportedOpeningTypes: Set<OpeningType>
) : ProfileSettings {
    override fun getCommunicationProfileVersion(): CommunicationProfileVersion = when (protocolVersion) {
        0 -> CommunicationProfileVersion.V0
        1 -> CommunicationProfileVersion.V1
        else -> CommunicationProfileVersion.V1NA
    }

    override fun getRssiConfiguration() = RssiConfiguration(rssiThreshold, rssiNear, rssiFar, txPower)

    override fun getPayload(): ByteArray = extraInfoBytes?.copyOf() ?: ByteArray(0)

    /** The reader connected to the phone, so it takes the central role. */
    override fun isReverse() = true

    override fun supportsOpeningType(type: OpeningType) = type in supportedOpeningTypes
}
