package app.codec

import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter

/** Gives each reader the central side scans its own forgetting moving average of the signal. */
class ReaderFilterCreator @JvmOverloads constructor(
    private val coefficient: Double = 0.6,
    private val memoryMillis: Long = 2000L
) : SignalFilterCreator {
    override fun createFilter(address: String): SignalFilter = AmnesiacArmaSignalFilter(coefficient, memoryMillis)
}
