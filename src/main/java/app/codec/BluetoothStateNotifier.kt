/*
 * Holds at most one listener and forwards event and mode-change notifications to it. Each notify
 * call does nothing while no listener is set.
 */
package app.codec

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class BluetoothStateNotifier {
    interface Listener {
        fun onEvent()
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }

    private var listener: Listener? = null

    /**
     * Replaces any earlier listener, so only the latest one receives notifications.
     */
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    fun notifyListener() {
        listener?.onEvent() ?: return
    }

    fun notifyModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        listener?.onModeChanged(oldMode, newMode) ?: return
    }
}
