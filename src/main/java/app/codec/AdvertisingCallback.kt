package app.codec

/** Receives the state of the peripheral's advertising. */
interface AdvertisingCallback {
    fun onAdvertisingStopped()
    fun onBondingChanged()
    fun onSecureChannelEstablished()
}
