/*
 * Runs a block off the main thread with AsyncTask and hands its result or thrown error to
 * callbacks. runOnThreadPool passes the shared pool to runOnExecutor, which builds the task with
 * createTask and starts it; the task records any throwable in a field for onPostExecute to read.
 */
package app.codec

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> runOnThreadPool(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> =
    runOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, block, onError, onSuccess)

fun <T> runOnExecutor(
    executor: Executor,
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> =
    createTask(block, onError, onSuccess).executeOnExecutor(executor)

fun <T> createTask(
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> = object : AsyncTask<Void, Void, T>() {
    private var error: Throwable? = null

    public override fun doInBackground(vararg params: Void): T? = try {
        block()
    } catch (t: Throwable) {
        error = t
        // The null result is only a placeholder, because a successful block may also return null,
        // so only error can mark a failure.
        null
    }

    public override fun onPostExecute(result: T?) {
        // A failure goes to onError with the captured throwable; any other result, null included, to onSuccess.
        val failure = error
        @Suppress("UNCHECKED_CAST")
        if (failure != null) onError(failure) else onSuccess(result as T)
    }
}
