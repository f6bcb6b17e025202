package app.codec

import android.os.SystemClock
import com.assaabloy.mobilekeys.api.ble.BleSessionReport

/**
 * Follows one opening over a reader channel: [prepare] (or [reset], when an earlier result is delivered again)
 * starts it; [complete], [process] or [handleReport] ends it and reports how long it took, and for BLE its status,
 * to the [handler].
 */
class OpeningTimer(private val handler: EventTracker?) {
    private var startTime = SystemClock.elapsedRealtime()

    fun prepare() {
        startTime = SystemClock.elapsedRealtime()
    }

    fun reset() = prepare()

    fun complete() {
        handler?.track(ElapsedTimeEvent((SystemClock.elapsedRealtime() - startTime).toInt()))
    }

    fun process() = complete()

    fun handleReport(report: BleSessionReport, lastEventTime: Long) {
        val status = report.endOfTransmission?.status() ?: return
        handler?.track(StatusEvent(status.ordinal))
        handler?.track(ElapsedTimeEvent((SystemClock.elapsedRealtime() - maxOf(startTime, lastEventTime)).toInt()))
    }
}
