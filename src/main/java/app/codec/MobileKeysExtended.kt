package app.codec

/** The part of the library's MobileKeys that its own readers and stores use: where they report what happened. */
interface MobileKeysExtended {
    val eventTracker: EventTracker?
}
