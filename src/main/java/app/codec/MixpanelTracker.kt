/*
 * Reports app events to Mixpanel, registering super properties at construction from the settings
 * stores, API token, event parameters and the app's debuggable flag. track passes each event
 * through the processors in list order and sends every resulting event with elapsed hours and a
 * device id attached. onMessage and onText refresh message super properties. onMessage also tracks
 * a PacketEvent, but only when the direction differs from the last one stored for this device
 * signature.
 */
package app.codec

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class MixpanelTracker(
    context: Context,
    private val appInfo: SettingsStore,
    private val deviceInfo: SettingsStore,
    private val apiToken: String,
    private val eventParameters: EventParameters,
    private val processors: List<Processor>
) : EventTracker {
    companion object {
        private val firstUnusedKey = StringDecoder.decodeChars("", 239.toChar(), 2.toChar())
        private val secondUnusedKey = StringDecoder.decodeChars("", 179.toChar(), 1.toChar())
        private val thirdUnusedKey = StringDecoder.decodeChars("", 43.toChar(), 3.toChar())
        private val fourthUnusedKey = StringDecoder.decodeTriple("", 193.toChar(), 251.toChar(), 0.toChar())
        private val fifthUnusedKey = StringDecoder.decodeChars("", 173.toChar(), 0.toChar())
        private val sixthUnusedKey = StringDecoder.decodeChars("", 212.toChar(), 4.toChar())
        private val seventhUnusedKey = StringDecoder.decodeTriple("", ',', '·', 1.toChar())
        private val eighthUnusedKey = StringDecoder.decodeChars("", 251.toChar(), 2.toChar())
        private val ninthUnusedKey = StringDecoder.decodeChars("", 12.toChar(), 4.toChar())
        private val tenthUnusedKey = StringDecoder.decodeChars("", 35.toChar(), 2.toChar())
        private val eleventhUnusedKey = StringDecoder.decodeChars("", 121.toChar(), 4.toChar())
        private val twelfthUnusedKey = StringDecoder.decodeTriple("", 'í', 'ª', 2.toChar())

        /**
         * A constant false, so the super property built from it in onStart is false on every call.
         */
        private fun isEnabled(): Boolean {
            return false
        }
    }

    /**
     * The filter key comes from the device signature, which includes the access token, so a new
     * token starts a fresh stored value.
     */
    private val eventFilter = ValueChangeFilter(buildDeviceSignature(appInfo), DevicePreferences.openPrefs(context))
    private val mixpanel = createMixpanel(context)
    private val debuggable = isDebuggable(context)
    private val logger: Logger = LoggerFactory.getLogger(MixpanelTracker::class.java)!!

    /**
     * Property initializers above run first, so mixpanel and debuggable are ready when onStart
     * reads them; moving this block above them would read uninitialized fields.
     */
    init {
        onStart()
    }

    override fun onStart() {
        val builder = mutableMapOf<String, Any>(
            StringDecoder.decodeTriple("", '9', 'U', 2.toChar()) to apiToken,
            StringDecoder.decodeChars("", ';', 2.toChar()) to appInfo.getAccessToken(),
            StringDecoder.decodeChars("", '>', 2.toChar()) to buildDeviceSignature(appInfo),
            StringDecoder.decodeChars("", '²', 1.toChar()) to appInfo.isRegistered(),
            StringDecoder.decodeChars("", '¸', 1.toChar()) to isEnabled(),
            StringDecoder.decodeChars("", 'a', 4.toChar()) to debuggable,

        )
        // A present custom value is narrowed to Short and added; when absent, a super property is
        // unregistered instead.
        eventParameters.customEventValue()?.let {
            builder[StringDecoder.decodeTriple("", '\u00b9', '\u00fa', 1.toChar())] = it.toShort()
        } ?: run {
            mixpanel.unregisterSuperProperty(StringDecoder.decodeTriple("", 'ð', 'â', 0.toChar()))
        }
        mixpanel.registerSuperPropertiesMap(builder)
    }

    /**
     * The infix and binds tighter than !=, so this masks first: flags 0b0110 with flag 0b0010
     * gives 0b0010, nonzero, true.
     */
    fun hasFlag(flags: Int, flag: Int): Boolean {
        return flags and flag != 0
    }

    /**
     * Mixpanel starts a timer for this name and attaches the duration when an event of that name
     * is tracked.
     */
    override fun onMode(mode: Event.Type) {
        mixpanel.timeEvent(mode.eventName)
    }

    override fun onMessage(message: String, direction: Int) {
        // Super properties are registered before tracking so the packet event carries the new
        // message.
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(message))
        // accepts stores the value it passes; directions 1, 1, 2 track only the first and third.
        if (eventFilter.accepts(direction)) {
            track(PacketEvent(direction))
        }
    }

    override fun track(event: Event) {
        forEachProcessed(event) {
            // A copy, so the event's own properties map is left unchanged.
            val properties = it.properties.toMutableMap()
            // Conversion truncates: 5,400,000 ms elapsed becomes 1 hour.
            properties[StringDecoder.decodeTriple("", 'Z', ')', 1.toChar())] = TimeUnit.MILLISECONDS.toHours(appInfo.getElapsedMillis())
            properties[StringDecoder.decodeTriple("", '\u0081', '/', 3.toChar())] = deviceInfo.deviceId
            mixpanel.trackMap(it.type().eventName, properties)
        }
    }

    override fun onText(message: String) {
        mixpanel.registerSuperPropertiesMap(buildSuperProperties(message))
    }

    private fun buildSuperProperties(message: String?): MutableMap<String, Any> {
        val properties = mutableMapOf<String, Any>()
        message?.apply {
            properties[StringDecoder.decodeTriple("", '\u0097', '\u0091', 2.toChar())] = this
        }
        properties[StringDecoder.decodeTriple("", '\u00ae', 'q', 1.toChar())] = ""
        return properties
    }

    // Runs the event through every processor in turn and hands each resulting event to the action.
    private fun forEachProcessed(event: Event, action: (Event) -> Unit) {
        var events: Iterable<Event> = EventIterables.of(event)
        // Each processor receives the previous one's output, so list order matters; with no
        // processors the original event is sent alone.
        for (processor in processors) {
            events = processor.process(events)
        }
        for (processed in events) {
            action(processed)
        }
    }

    private fun buildDeviceSignature(appInfo: SettingsStore): String {
        return appInfo.getManufacturer() + '|' + appInfo.getModel() + '|' + appInfo.getOsVersion() + '|' + appInfo.getAccessToken()
    }

    private fun createMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(context, StringDecoder.decodeTriple("", '\u009c', '\u000f', 3.toChar()))
    }

    private fun isDebuggable(context: Context): Boolean {
        return hasFlag(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
    }
}

/** Passes a message's value only when it differs from the last one passed for the same device signature. */
private class ValueChangeFilter(signature: String, private val preferences: android.content.SharedPreferences) {
    /**
     * Hex of the signature's hash, e.g. hash 255 gives last_value_ff; a negative hash gives eight
     * hex digits.
     */
    private val key = "last_value_" + Integer.toHexString(signature.hashCode())

    fun accepts(value: Int): Boolean {
        // contains is checked because getInt's default 0 would otherwise make a first value of 0
        // look repeated.
        if (preferences.contains(key) && preferences.getInt(key, 0) == value) {
            return false
        }
        preferences.edit().putInt(key, value).apply()
        return true
    }
}
