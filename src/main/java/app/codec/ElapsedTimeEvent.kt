package app.codec

/** The time in milliseconds that an operation took. */
class ElapsedTimeEvent(elapsedMillis: Int) : BaseEvent(Event.Type.ELAPSED) {
    override val counts: Map<String, Number> = mapOf("elapsed_ms" to elapsedMillis)
}
