package app.codec

/** The keys' side that the reader services share: the lease that one reader holds at a time. */
interface MobileKeysPrimary {
    val lease: ExpiringLease
}
