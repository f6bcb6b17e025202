/*
 * Wraps a fixed set of events as an Iterable. Java callers can then pass it where Iterable<Event>
 * is expected, as in Processor.process.
 */
package app.codec

object EventIterables {
    @JvmStatic
    fun of(vararg events: Event): Iterable<Event> = events.toList()
}
