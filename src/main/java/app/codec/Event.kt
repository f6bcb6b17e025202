package app.codec

import java.util.Locale

/** Something that is tracked: its type names it; its properties, counts included, are sent with it. */
interface Event {
    fun type(): Type

    val properties: Map<String, Any?>

    /** Numbers that the event adds up, sent among its properties. */
    val counts: Map<String, Number>

    enum class Type {
        SDK, CODE, ERROR, LIST, ENTRY, STATUS, PACKET, ELAPSED, VERSION, STORAGE, KEY_INVALID, MIGRATION, COLLECTED;

        val eventName: String
            get() = name.lowercase(Locale.ROOT)
    }
}

/** An [Event] of one type with fixed attributes. */
open class BaseEvent(private val eventType: Event.Type, vararg attributes: Pair<String, Any?>) : Event {
    private val attributes: Map<String, Any?> = linkedMapOf(*attributes)

    override fun type(): Event.Type = eventType

    override val properties: Map<String, Any?>
        get() = attributes + counts

    override val counts: Map<String, Number>
        get() = emptyMap()

    override fun toString(): String = eventType.eventName + properties
}
