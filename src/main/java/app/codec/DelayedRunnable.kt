package app.codec

/** A piece of work that a handler runs after a delay. */
class DelayedRunnable(private val block: () -> Unit) : Runnable {
    override fun run() = block()
}
