package app.codec

/** One step that events pass through before they are tracked: it may drop, change or add events. */
fun interface Processor {
    fun process(events: Iterable<Event>): Iterable<Event>
}
