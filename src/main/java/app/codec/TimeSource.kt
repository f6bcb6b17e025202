package app.codec

/** Where the lease reads the time, in milliseconds. */
interface TimeSource {
    val nowMillis: Long
}

/** The device's clock since boot, which the user cannot set. */
class SystemTimeSource : TimeSource {
    override val nowMillis: Long
        get() = android.os.SystemClock.elapsedRealtime()
}
