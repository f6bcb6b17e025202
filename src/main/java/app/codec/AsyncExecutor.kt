package app.codec

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs blocks off the calling thread, on a shared pool of daemon threads. */
object AsyncExecutor {
    private val executor: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "async").apply { isDaemon = true }
    }

    @JvmStatic
    fun execute(block: () -> Unit) {
        executor.execute(block)
    }
}
