/*
 * Moves credential records from one encrypted preference entry into a freshly encrypted form, as a
 * Task whose checkState runs the whole pass. checkState opens the preferences, picks a codec,
 * decrypts the old blob by trying several aliases, splits it into padded records, and writes them
 * back re-encrypted with a checksum before removing the old entries. Every step after the count
 * check turns failure into FAIL. The old entries are removed only after the new ones commit, so a
 * failed save leaves the source in place for a later run.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.util.ArrayList
import java.util.Arrays
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.slf4j.LoggerFactory

class CredentialStore(private val context: Context) : Task {

    private val logger = LoggerFactory.getLogger(CredentialStore::class.java)

    companion object {
        private val prefsName: String
        private val keyData: String
        private val keyMeta: String
        private val keyCount: String
        private val keyExtra: String

        private val fallbackAliases: Array<String>

        // Keys and aliases are resolved once when the class loads and are shared by every
        // instance.
        init {
            prefsName = StringDecoder.decodeChars("", '{', '\u0002')
            keyData = StringDecoder.decodeTriple("", '\u00ff', '\u00e2', '\u0001')
            keyMeta = StringDecoder.decodeTriple("", '\u009d', '&', '\u0000')
            keyCount = StringDecoder.decodeChars("", '\u00bd', '\u0005')
            keyExtra = StringDecoder.decodeTriple("", '3', '\u00b6', '\u0001')

            // Tried in this order by loadCredentials only when the alias stored under keyExtra
            // fails to decrypt.
            fallbackAliases = arrayOf(
                StringDecoder.decodeTriple("", '/', '\r', '\u0002'),
                StringDecoder.decodeChars("", '\u00c9', '\u0004'),
                StringDecoder.decodeTriple("", '~', '\u00f0', '\u0001')
            )
        }

        // The first record is CHUNK_SIZE (512) bytes, holding the first SPLIT_INDEX (134) input
        // bytes followed by zeros. Each later record is padded to MAX_RECORD_SIZE (32767) bytes.
        private const val CHUNK_SIZE = 0x200
        private const val MAX_RECORD_SIZE = 0x7FFF
        private const val SPLIT_INDEX = 0x86
    }

    override fun checkState(): Task.Status {
        val prefs = openPreferences(context)
        // A missing or zero count means nothing is stored, so the task is skipped rather than
        // failed. clearStoredData removes this count, so a finished migration is ignored on later
        // runs.
        if (prefs.getInt(keyCount, 0) <= 0) {
            return Task.Status.IGNORE
        }

        val store = selectStorage(prefs)
        val recordData = loadCredentials(prefs, store)
            ?: return Task.Status.FAIL

        val records = parseRecords(recordData)
        if (records.isEmpty()) {
            return Task.Status.FAIL
        }

        if (!saveCredentials(records, prefs, store)) {
            return Task.Status.FAIL
        }

        // Clearing happens last so the source is removed only once the new entries are committed.
        if (!clearStoredData(prefs)) {
            return Task.Status.FAIL
        }

        return Task.Status.COLLECT
    }

    /**
     * keyExtra is left in place. commit is synchronous and returns false if the write fails.
     */
    private fun clearStoredData(prefs: SharedPreferences): Boolean {
        val edit = prefs.edit()
        edit.remove(keyData)
        edit.remove(keyMeta)
        edit.remove(keyCount)
        return edit.commit()
    }

    private fun saveCredentials(
        records: Array<ByteArray>,
        prefs: SharedPreferences,
        store: AbstractDataCodec
    ): Boolean {
        val hash = checksum(records)

        // If an older entry exists, it is decrypted with the current codec so it can be
        // re-encrypted under the alias chosen below.
        val keyAlias = prefs.getString(StringDecoder.decodeChars("", '$', '\u0001'), null)
        var existingCounts: ByteArray? = null
        val existingData = prefs.getString(StringDecoder.decodeTriple("", '\u0097', 'y', '\u0000'), null)
        if (existingData != null) {
            val existingMeta = prefs.getString(StringDecoder.decodeTriple("", '\u00fa', '\u00b8', '\u0003'), null)
            val existingPayload = EncryptedPayload(
                existingData, EncryptedPayload.Mode.STANDARD,
                existingMeta, EncryptedPayload.Mode.STANDARD,
                keyAlias
            )
            existingCounts = store.decrypt(existingPayload)
        }

        val activeAlias = store.resolveAlias(keyAlias)
        // New entries are written in ALTERNATE encoding, while the old ones are read in STANDARD.
        val newPayload = store.encodeChunks(records, activeAlias)

        val edit = prefs.edit()
        edit.putString(
            StringDecoder.decodeTriple("", ':', '!', '\u0002'),
            newPayload.encodedCipherText(EncryptedPayload.Mode.ALTERNATE)
        )
        edit.putString(
            StringDecoder.decodeChars("", 'V', '\u0001'),
            newPayload.encodedIv(EncryptedPayload.Mode.ALTERNATE)
        )
        edit.putString(StringDecoder.decodeChars("", ':', '\u0004'), activeAlias)
        // The Adler32 value covers the zero padding too, so it matches only records of these exact
        // padded sizes.
        edit.putLong(StringDecoder.decodeChars("", '\u00e2', '\u0004'), hash)

        if (existingCounts != null) {
            val reEncrypted = store.encrypt(existingCounts, activeAlias)
            edit.putString(StringDecoder.decodeChars("", 'J', '\u0002'), reEncrypted.encodedCipherText())
            edit.putString(StringDecoder.decodeChars("", '\u00f8', '\u0003'), reEncrypted.encodedIv())
        }

        return edit.commit()
    }

    /**
     * Records are fed in array order, so reordering them changes the result.
     */
    private fun checksum(records: Array<ByteArray>): Long {
        val adler32 = Adler32()
        adler32.reset()
        for (record in records) {
            adler32.update(record, 0, record.size)
        }
        return adler32.value
    }

    private fun parseRecords(data: ByteArray): Array<ByteArray> {
        val records = ArrayList<ByteArray>()

        // A failure midway yields no records, so a partial list is neither saved nor the original cleared
        try {
            val primary = ByteArray(CHUNK_SIZE)
            val segment = Arrays.copyOfRange(data, 0, SPLIT_INDEX)
            for (i in segment.indices) {
                primary[i] = segment[i]
            }
            records.add(primary)

            // If data has fewer than SPLIT_INDEX + 1 bytes, this range is invalid and the throw is
            // caught below, giving no records.
            val remaining = Arrays.copyOfRange(data, SPLIT_INDEX + 1, data.size)
            val asn1 = ASN1InputStream(remaining)
            var obj: ASN1Primitive? = asn1.readObject()

            // The loop stops at the end of the stream, where readObject returns null, or at the
            // first element whose first encoded byte is not 0x61. Later elements are ignored.
            while (obj is ASN1ApplicationSpecific &&
                (obj as ASN1ApplicationSpecific).encoded[0].toInt() == 0x61
            ) {
                val buffer = ByteArray(MAX_RECORD_SIZE)
                val out = FluentOutputStream()
                val content = (obj as ASN1ApplicationSpecific).contents
                // Each record is rebuilt as the 0x61 byte, the content length from writeLength
                // with width argument 2, then the content. For example, 300 content bytes give 303
                // meaningful bytes followed by zeros.
                out.write(0x61.toByte())
                out.writeLength(content.size, 2)
                out.write(content)
                val result = out.toByteArray()
                for (i in result.indices) {
                    buffer[i] = result[i]
                }
                records.add(buffer)
                obj = asn1.readObject()
            }
        } catch (e: Exception) {
            return emptyArray()
        }

        return records.toTypedArray()
    }

    /**
     * The alias stored under keyExtra is tried first, then each fallback alias in turn, and the
     * first non-null decryption wins. The result is null only if every attempt fails.
     */
    private fun loadCredentials(prefs: SharedPreferences, store: AbstractDataCodec): ByteArray? {
        val data = prefs.getString(keyData, null)
        val meta = prefs.getString(keyMeta, null)
        val auxKey = prefs.getString(keyExtra, null)

        var result = tryDecrypt(data, store, meta, auxKey)

        if (result == null) {
            for (alias in fallbackAliases) {
                result = tryDecrypt(data, store, meta, alias)
                if (result != null) {
                    break
                }
            }
        }

        return result
    }

    /**
     * Only ApiException is caught, so any other exception from the codec escapes to checkState.
     */
    private fun tryDecrypt(data: String?, store: AbstractDataCodec, meta: String?, alias: String?): ByteArray? {
        var result: ByteArray? = null
        try {
            val payload = EncryptedPayload(
                data, EncryptedPayload.Mode.STANDARD,
                meta, EncryptedPayload.Mode.STANDARD,
                alias
            )
            result = store.decrypt(payload)
        } catch (e: ApiException) {
            // a failed attempt yields null so the caller can try another alias
        }
        return result
    }

    private fun selectStorage(prefs: SharedPreferences): AbstractDataCodec {
        // VERSION_CODES.M is API 23. KeyStoreCipher is used only on such devices when the checked
        // entry exists. Every other case uses SecureSession over SecureKeyStore.
        val sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val versionPresent = prefs.getString(StringDecoder.decodeChars("", '\u008c', '\u0005'), null) != null

        return if (sdkSupported && versionPresent) {
            createStore(prefs)
        } else {
            createDefaultStore()
        }
    }

    private fun openPreferences(context: Context): SharedPreferences {
        // MODE_PRIVATE limits the file to this app's user ID.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun createDefaultStore(): AbstractDataCodec {
        return SecureSession(SecureKeyStore(context))
    }

    fun createStore(preferences: SharedPreferences): AbstractDataCodec {
        return KeyStoreCipher(preferences)
    }
}
