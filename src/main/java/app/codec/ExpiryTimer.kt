package app.codec

import android.os.SystemClock

/** Fires on each tick of the registry's cleanup scheduler and removes readers not seen for too long. */
class ExpiryTimer(
    private val devices: Map<String, *>,
    private val onExpire: (Long) -> Unit
) : EventSink<Any?> {
    override fun onEvent(event: Any?) {
        if (devices.isNotEmpty()) {
            onExpire(SystemClock.elapsedRealtime())
        }
    }
}
