package app.codec

/** Receives what the library reports: the start, messages, timed modes, events and texts. */
interface EventHandler {
    fun onStart()

    fun onMessage(message: String, direction: Int)

    fun onMode(mode: Event.Type)

    fun onProtocol(event: Event)

    fun onText(message: String)
}
