package app.codec

/** An event whose counts are properties that hold for the whole library (the [type] names them). */
internal abstract class SuperProperties(type: Event.Type) : BaseEvent(type) {
    abstract val superProperties: Map<String, Number>

    override val counts: Map<String, Number>
        get() = superProperties
}
