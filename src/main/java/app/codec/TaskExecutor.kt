/*
 * Runs tasks in order, asking each for its status and keeping the names of those reporting
 * COLLECT. The first FAIL or ApiException stops the run, tracks a MigrationEvent with the names
 * kept so far, and throws MigrationException. On success, any kept names go out in one
 * CollectedEvent, and the returned Lifecycle depends on whether a callback was supplied.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class TaskExecutor(
    private val tasks: List<Task>,
    private val listener: EventTracker? = null,
    private val callback: MobileKeysCallback? = null
) : SdkCommand {
    private val logger: Logger = LoggerFactory.getLogger(TaskExecutor::class.java)!!

    override fun execute(): Lifecycle {
        val collected = mutableListOf<String>()

        // Progress messages are assembled here but never emitted.
        StringBuilder().append(tasks.size).append(StringDecoder.decodeTriple("", '=', '\u00c4', '\u0003'))
        for (task in tasks) {
            StringBuilder(StringDecoder.decodeTriple("", '\u00c3', '\u00a0', '\u0001')).append(nameOf(task))
            try {
                // IGNORE and any status other than COLLECT or FAIL just move on; only COLLECT
                // records the name.
                when (task.checkState()) {
                    Task.Status.IGNORE -> {
                        StringBuilder(StringDecoder.decodeChars("", '\u0093', '\u0001')).append(nameOf(task))
                        continue
                    }
                    Task.Status.COLLECT -> {
                        collected.add(nameOf(task))
                        continue
                    }
                    // throwMigrationError returns Nothing, so later tasks in the list never run.
                    Task.Status.FAIL -> throwMigrationError(collected, nameOf(task), null)
                    else -> continue
                }
            } catch (ex: ApiException) {
                // An ApiException from checkState leaves the method as a MigrationException with
                // it as the cause.
                throwMigrationError(collected, nameOf(task), ex)
            }
        }

        // Example: statuses IGNORE, COLLECT, COLLECT give one event listing the two COLLECT names;
        // no COLLECT gives no event.
        if (collected.isNotEmpty()) {
            listener?.track(CollectedEvent(collected))
        }

        return if (callback == null) {
            FlagHolder(true)
        } else {
            SessionResult(callback)
        }
    }

    /**
     * The event is tracked before the throw, so the listener sees the failure even if the caller
     * catches it.
     */
    private fun throwMigrationError(moved: List<String>, failedTask: String, e: ApiException?): Nothing {
        StringBuilder(StringDecoder.decodeChars("", '\u00c0', '\u0005')).append(failedTask).append(StringDecoder.decodeTriple("", '\u00c6', '?', '\u0003'))
        listener?.track(MigrationEvent(moved, failedTask))

        if (e != null) {
            throw MigrationException(StringBuilder(StringDecoder.decodeChars("", '!', '\u0000')).append(failedTask).toString(), e)
        } else {
            throw MigrationException(StringBuilder(StringDecoder.decodeChars("", '\u00d3', '\u0005')).append(failedTask).toString())
        }
    }
}
