package app.codec

import java.io.Closeable

class ResourceScope: Closeable {
    private val resources = mutableListOf<Closeable>()

    fun <T: Closeable> register(closeable: T): T {
        resources.add(closeable)
        return closeable
    }

    // Closes in reverse registration order; the first failure is rethrown after all are closed.
    override fun close() {
        var failure: Throwable? = null

        if (resources.isNotEmpty()) {
            for (i in resources.size - 1 downTo 0) {
                try {
                    resources[i].close()
                } catch (ex: Throwable) {
                    if (failure == null) failure = ex
                }
            }
        }

        failure?.let { throw it }
    }
}
