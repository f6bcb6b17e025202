/*
 * Converts between an array of byte chunks and one encrypted payload, and reports failures to an
 * event tracker. Writing Base64-encodes each chunk, joins the items with a delimiter, UTF-8
 * encodes the string and hands it to encrypt with an optional key alias. Reading runs the same
 * path in reverse: decrypt, then split, then Base64 decode. Chunk failures emit a DECRYPT or
 * ENCRYPT StorageEvent before an ApiException is thrown, while readBytes returns the raw decrypted
 * bytes and reports only key invalidation.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encodes and decodes data.
 */
abstract class AbstractDataCodec : Codec {
    private val logger: Logger = LoggerFactory.getLogger(AbstractDataCodec::class.java)

    fun readChunks(encryptedPayload: EncryptedPayload): Array<ByteArray> {
        try {
            val payloadChunk = decrypt(encryptedPayload)
            val s = String(payloadChunk, Charsets.UTF_8)
            val chunks = splitChunks(s)
            // A malformed Base64 item raises DecoderException, which the handler below turns into
            // DATA_STORAGE_DECRYPTION_FAILED.
            return fromBase64List(chunks)
        } catch (e: UnsupportedEncodingException) {
            notifyEvent(StorageEvent(StorageEvent.Kind.DECRYPT))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: DecoderException) {
            notifyEvent(StorageEvent(StorageEvent.Kind.DECRYPT))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: ApiException) {
            // An ApiException from decrypt is rethrown unchanged, after the event is sent.
            notifyEvent(StorageEvent(StorageEvent.Kind.DECRYPT))
            throw e
        }
    }

    @Throws(ApiException::class)
    fun readBytes(encryptedPayload: EncryptedPayload): ByteArray {
        try {
            return decrypt(encryptedPayload)
        } catch (e: ApiException) {
            // Only an InvalidKeyException cause produces an event; other ApiExceptions propagate
            // with no event.
            if (e.cause is InvalidKeyException) {
                notifyEvent(KeyInvalidEvent())
            }
            throw e
        }
    }

    /**
     * keyAlias is passed straight to encrypt and may be null.
     */
    fun encodeChunks(payloadChunks: Array<ByteArray>, keyAlias: String?): EncryptedPayload {
        try {
            val base64List = toBase64List(payloadChunks)
            val s = joinChunks(base64List)
            val input = s.toByteArray(Charsets.UTF_8)
            return encrypt(input, keyAlias)
        } catch (e: UnsupportedEncodingException) {
            notifyEvent(StorageEvent(StorageEvent.Kind.ENCRYPT))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch (e: ApiException) {
            notifyEvent(StorageEvent(StorageEvent.Kind.ENCRYPT))
            throw e
        }
    }

    private fun notifyEvent(event: Event) {
        val api = MobileKeysApi.getInstance()
        // Tracking is best effort: the event is dropped if the API is not initialized, if
        // mobileKeys is not MobileKeysExtended, or if it has no tracker.
        val mobileKeysApi = if (api.isInitialized) api.mobileKeys else return
        val mobileKeys = mobileKeysApi as? MobileKeysExtended ?: return
        mobileKeys.eventTracker?.track(event)
    }

    companion object {
        private fun joinChunks(list: List<String>): String {
            // Must be the same delimiter that splitChunks uses, or written payloads cannot be
            // split back into chunks.
            val delim = StringDecoder.decodeString("", '\u00bc', 'x', '\u0003')
            return list.joinToString(delim)
        }

        // Trailing empty items are dropped.
        private fun splitChunks(s: String): List<String> {
            // For items ["A", "B", "", ""], indexOfLast returns 1 and take(2) keeps ["A", "B"]; an
            // empty string splits to [""], so the index is -1 and the result is an empty list,
            // which matches what joinChunks produces for zero chunks.
            return s.split(StringDecoder.decodeString("", '\u00bc', 'x', '\u0003')).let { rawItems ->
                val lastNonEmptyIndex = rawItems.indexOfLast { it.isNotEmpty() }
                rawItems.take(lastNonEmptyIndex + 1)
            }
        }

        private fun toBase64List(chunks: Array<ByteArray>): List<String> {
            val items = ArrayList<String>(chunks.size)
            for (chunk in chunks) {
                items.add(Base64.toBase64String(chunk))
            }
            return items
        }

        private fun fromBase64List(list: List<String>): Array<ByteArray> {
            val result = ArrayList<ByteArray>(list.size)
            for (item in list) {
                result.add(Base64.decode(item))
            }
            return result.toTypedArray()
        }
    }
}
