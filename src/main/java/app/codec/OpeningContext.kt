/*
 * Bundles key information with the trigger action and reader used together.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

internal data class OpeningContext(
    val keyInfo: KeyInfo,
    val trigger: OpeningTriggerAction,
    val reader: Reader
)
