/*
 * A process-wide event bus, one per application context. Receivers register with a class, and post
 * delivers an event to every receiver whose class accepts it.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver
import java.util.concurrent.CopyOnWriteArrayList

/** The library's events within one application: each posted event reaches the receivers registered for its type. */
class EventBus private constructor() {
    private val receivers = CopyOnWriteArrayList<Pair<EventReceiver, Class<*>>>()

    fun register(receiver: EventReceiver, eventType: Class<*>) {
        receivers.add(receiver to eventType)
    }

    fun unregister(receiver: EventReceiver, eventType: Class<*>) {
        // Removal matches the receiver and class pair by equality. The class must be the same one
        // given to register.
        receivers.remove(receiver to eventType)
    }

    fun post(event: Any) {
        // isInstance also matches subclasses. A receiver registered under two matching classes
        // gets the event twice.
        receivers.filter { it.second.isInstance(event) }.forEach { it.first.onEvent(event) }
    }

    companion object {
        private val instances = HashMap<Context?, EventBus>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): EventBus = instances.getOrPut(context?.applicationContext ?: context) { EventBus() }
    }
}
