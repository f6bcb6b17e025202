package app.codec

/** Tracked when a message's value ([direction]) passes the tracker's filter. */
class PacketEvent(direction: Int) : BaseEvent(Event.Type.PACKET, "direction" to direction)
