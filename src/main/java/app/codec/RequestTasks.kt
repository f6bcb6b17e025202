package app.codec

import android.os.AsyncTask
import java.util.concurrent.Callable

/** Background tasks that run a request and hand its result, or its failure, to the main thread. */
@Suppress("DEPRECATION")
object RequestTasks {
    @JvmStatic
    fun <T> create(request: Callable<T>, onError: (Exception) -> Unit, onResult: (T) -> Unit): AsyncTask<Void, Void, *> =
        object : AsyncTask<Void, Void, Result<T>>() {
            override fun doInBackground(vararg params: Void?): Result<T> =
                try {
                    Result.success(request.call())
                } catch (e: Exception) {
                    Result.failure(e)
                }

            override fun onPostExecute(result: Result<T>) {
                result.fold(onResult, { onError(it as Exception) })
            }
        }
}
