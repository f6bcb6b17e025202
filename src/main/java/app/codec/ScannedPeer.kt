package app.codec

import com.assaabloy.mobilekeys.api.ble.Device

/** A reader that connected to the peripheral. */
class ScannedPeer(address: String, name: String?) : Device(address, name)
