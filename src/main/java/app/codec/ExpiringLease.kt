package app.codec

/**
 * A single-holder lease with a cooldown. [releaseAfter] drops the lease; its cooldown is added to the
 * release timestamp, so the lease then stays unavailable for that many more milliseconds before it can
 * be re-acquired.
 *
 * [clock] gives the current time in milliseconds.
 */
class ExpiringLease(private val clock: TimeSource = SystemTimeSource()) {

    private var lockHolder: Any? = null
    private var acquiredAt: Long = 0L
    private var expiresAt: Long = 0L

    @Synchronized
    fun tryAcquire(holder: Any): Boolean {
        val now = clock.nowMillis
        if (lockHolder != null || now < expiresAt) {
            checkWithinWindow(now)
            return false
        }
        lockHolder = holder
        acquiredAt = now
        return true
    }

    /**
     * Releases the lease if [holder] owns it; the lease then stays unavailable for [cooldown] more
     * milliseconds before it can be re-acquired by any holder.
     *
     * @return `false` if nothing was held or [holder] wasn't the owner.
     */
    @JvmOverloads
    @Synchronized
    fun releaseAfter(holder: Any, cooldown: Long = 0): Boolean {
        if (lockHolder !== holder) return false
        expiresAt = clock.nowMillis + cooldown
        lockHolder = null
        return true
    }

    fun isHeldBy(holder: Any): Boolean = lockHolder === holder

    // Throws when the lease is past its cooldown but has been held for more than 20 seconds
    // without being released.
    private fun checkWithinWindow(now: Long) {
        if (now < expiresAt || now <= acquiredAt + 20000) return
        throw IllegalStateException(
            StringDecoder.decodeTriple("", '\u0099', 'G', '\u0000') + now +
                    StringDecoder.decodeChars("", '\u008e', '\u0003') + acquiredAt +
                    StringDecoder.decodeChars("", '\u0085', '\u0002') + expiresAt +
                    StringDecoder.decodeChars("", '\u00eb', '\u0004') + lockHolder
        )

    }
}
