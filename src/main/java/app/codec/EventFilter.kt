package app.codec

/** A [Processor] that passes each event it accepts and drops the others. */
interface EventFilter : Processor {
    /** The event to pass on, or null to drop it. */
    fun accept(event: Event): Event?

    override fun process(events: Iterable<Event>): Iterable<Event> = events.mapNotNull { accept(it) }
}
