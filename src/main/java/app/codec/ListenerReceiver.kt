/*
 * Delivers each event to the callback together with the listener set by registerReceiver;
 * registerReceiver subscribes this receiver on the bus for eventType, and unregisterReceiver
 * removes that subscription.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

/**
 * Forwards events of one type from the MobileKeys SDK to a registered listener.
 *
 */
internal open class ListenerReceiver<ListenerType>(
    context: Context,
    private val eventType: Class<*>,
    private val callback: EventCallback<ListenerType>
) : EventReceiver {

    interface EventCallback<T> {
        fun eventReceived(listener: T, event: Any)
    }

    private val eventManager: EventBus = EventBus.getInstance(context.applicationContext)
    private var listener: ListenerType? = null

    override fun onEvent(event: Any) {
        // While no listener is set, before registration or after unregistration, arriving events
        // are dropped.
        listener?.also { callback.eventReceived(it, event) }
    }

    open fun registerReceiver(listener: ListenerType) {
        this.listener = listener
        listener.also { eventManager.register(this, eventType) }
    }

    open fun unregisterReceiver() {
        // The listener is cleared before unsubscribing, so an event arriving meanwhile is dropped
        // rather than delivered to the old listener.
        listener = null
        eventManager.unregister(this, eventType)
    }
}
