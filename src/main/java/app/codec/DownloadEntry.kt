/*
 * Builds an entry-type event by handing BaseEvent ten key/value attribute pairs, with every key
 * produced by StringDecoder when an instance is constructed. The two optional connection and retry
 * limits become -1 when null, so each attribute always carries a number. The counts property
 * reports a single fixed key mapped to 1. The companion decodes twelve further strings once and
 * exposes them as fields.
 */
package app.codec

import java.util.Collections

/**
 * A [BaseEvent] whose attributes are built from the constructor values.
 * Missing optional counts are reported as -1.
 */
data class DownloadEntry(
    private val type: ItemType,
    private val priority: Int,
    private val timeoutMillis: Long,
    private val host: String,
    private val startOffset: Long,
    private val endOffset: Long,
    private val lastModified: Long,
    private val label: String,
    private val maxConnections: Int? = null,
    private val maxRetries: Int? = null
) : BaseEvent(
    Event.Type.ENTRY,
    StringDecoder.decodePair("", '\u0012', '\u0005') to type.name,
    StringDecoder.decodeTriple("", '/', '\u0099', '\u0000') to priority,
    StringDecoder.decodePair("", '\u00ba', '\u0002') to timeoutMillis,
    StringDecoder.decodePair("", '\u00ac', '\u0005') to host,
    StringDecoder.decodePair("", '\u0005', '\u0002') to startOffset,
    StringDecoder.decodeTriple("", '\u00cc', '|', '\u0000') to endOffset,
    StringDecoder.decodeTriple("", '\u0080', '\u00f7', '\u0003') to lastModified,
    StringDecoder.decodePair("", '"', '\u0005') to label,
    StringDecoder.decodePair("", '\u0086', '\u0004') to (maxConnections ?: -1),
    StringDecoder.decodePair("", '\u00ce', '\u0002') to (maxRetries ?: -1)
) {

    /**
     * The getter runs on every access, so the key is decoded again and a new immutable
     * single-entry map is returned each time; callers cannot add to it.
     */
    override val counts: Map<String, Number>
        get() {
        return Collections.singletonMap(StringDecoder.decodePair("", 'B', '\u0005'), 1)
    }

    /**
     * These values are decoded once, when the class is initialised, rather than per instance.
     */
    companion object {
        /**
         * JvmField makes each value a static field on DownloadEntry, so Java code reads it
         * directly without a getter.
         */
        @JvmField
        val lookupKey1: String = StringDecoder.decodePair("", 'y', '\u0004')
        @JvmField
        val lookupKey2: String = StringDecoder.decodePair("", 't', '\u0003')
        @JvmField
        val lookupKey3: String = StringDecoder.decodePair("", '\u00e6', '\u0005')
        @JvmField
        val lookupKey4: String = StringDecoder.decodePair("", ';', '\u0003')
        @JvmField
        val lookupKey5: String = StringDecoder.decodeTriple("", '=', '\u008a', '\u0002')
        @JvmField
        val lookupKey6: String = StringDecoder.decodeTriple("", '\u00fe', '\u0099', '\u0003')
        @JvmField
        val lookupKey7: String = StringDecoder.decodeTriple("", '\u00e4', '\u00fd', '\u0003')
        @JvmField
        val lookupKey8: String = StringDecoder.decodeTriple("", '>', '\'', '\u0002')
        @JvmField
        val lookupKey9: String = StringDecoder.decodePair("", '\u00a0', '\u0001')
        @JvmField
        val lookupKey10: String = StringDecoder.decodeTriple("", '>', '\u0083', '\u0000')
        @JvmField
        val lookupKey11: String = StringDecoder.decodePair("", '\n', '\u0004')
        @JvmField
        val lookupKey12: String = StringDecoder.decodePair("", '$', '\u0002')
    }
}
