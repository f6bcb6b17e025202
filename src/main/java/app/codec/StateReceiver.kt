/*
 * Listens for a single broadcast action and forwards an integer extra to a Listener: 1 calls
 * onFirstState, 3 calls onSecondState, and any other value is ignored. register and unregister
 * keep a flag so repeated calls do nothing, and a failed platform call leaves the flag as it was.
 */
package app.codec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class StateReceiver(
    private val context: Context,
    private val listener: Listener,
) : BroadcastReceiver() {

    private var registered = false

    override fun onReceive(context: Context?, intent: Intent) {
        // Must match the action added in createFilter.
        if (intent.action != StringDecoder.decodeString("", '!', 'Q', '\u0001')) return

        // A missing extra defaults to 1, so it triggers onFirstState.
        val extra = intent.getIntExtra(StringDecoder.readString("", '\u001d', '\u0005'), 1)
        when (extra) {
            1 -> listener.onFirstState()
            3 -> listener.onSecondState()
        }
    }

    interface Listener {
        fun onFirstState()
        fun onSecondState()
    }

    private fun createFilter(): IntentFilter = IntentFilter().apply {
        addAction(StringDecoder.decodeString("", '!', 'Q', '\u0001'))
    }

    fun register() {
        if (!registered) {
            try {
                context.registerReceiver(this, createFilter())
            } catch (e: IllegalArgumentException) {
                // registered stays false, so a later register call tries again.
                return
            }
            registered = true
        }
    }

    fun unregister() {
        if (registered) {
            try {
                context.unregisterReceiver(this)
            } catch (e: IllegalArgumentException) {
                // registered stays true if unregistering fails.
                return
            }
            registered = false
        }
    }
}
