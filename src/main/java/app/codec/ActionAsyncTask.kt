/*
 * Runs a supplied callback on the AsyncTask background thread, with no progress or result.
 */
package app.codec

import android.os.AsyncTask

internal class ActionAsyncTask(val callback: () -> Unit) : AsyncTask<Void, Void, Void>() {
    public override fun doInBackground(vararg params: Void?): Void? {
            callback.invoke()
        return null
    }
}
