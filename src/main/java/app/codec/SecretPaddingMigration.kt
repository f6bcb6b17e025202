/*
 * Runs as a Task whose checkState does the whole job. It reads an encrypted secret from private
 * shared preferences and decrypts it with a SecureSession over the key store. It then pads the
 * secret to maxPayloadLength bytes and stores the new encryption. The status it returns is IGNORE
 * when there is nothing to do, FAIL when writing fails and COLLECT when done.
 */
package app.codec

import android.content.Context
import org.slf4j.LoggerFactory

/**
 * Re-encrypts a stored secret that is shorter than [maxPayloadLength]
 * after padding it with zeros up to that length.
 */
class SecretPaddingMigration(private val context: Context) : Task {
    private val logger = LoggerFactory.getLogger(SecretPaddingMigration::class.java)

    private val preferences = context.getSharedPreferences(
        StringDecoder.decode("", ']', '\u00c9', '\u0000'), Context.MODE_PRIVATE
    )

    override fun checkState(): Task.Status {
        val confidentialData = preferences.getString(StringDecoder.decode("", 'Q', 'E', '\u0001'), null)
        val integrityData = preferences.getString(StringDecoder.decodeShort("", 'B', '\u0001'), null)

        // The task works only when the first value is stored and the second is not.
        if (confidentialData == null || integrityData != null) {
            return Task.Status.IGNORE
        }

        val source = createCipher()
        val storedData = preferences.getString(StringDecoder.decode("", '\u0013', '\u00be', '\u0001'), null)
        val iv = preferences.getString(StringDecoder.decode("", '\u00c9', '\u009b', '\u0000'), null)
        val result = EncryptedPayload(
            storedData, EncryptedPayload.Encoding.RAW,
            iv, EncryptedPayload.Encoding.RAW,
            null
        )
        val confidential = source.decrypt(result)

        // A secret already at or above the maximum length is left as it is.
        if (confidential.size >= maxPayloadLength) {
            return Task.Status.IGNORE
        }

        // Pads the secret with zeros up to the maximum length
        val padded = confidential.copyOf(maxPayloadLength)

        // The whole padded buffer is encrypted; a 20-byte secret, for example, becomes 20 bytes
        // followed by 32747 zeros.
        val buffer = source.encrypt(padded, null)

        // Both values are written in one edit. commit writes synchronously and returns false when
        // the write fails.
        val commit = preferences.edit()
            .putString(StringDecoder.decodeShort("", '\u0090', '\u0002'), buffer.encodedCipherText())
            .putString(StringDecoder.decodeShort("", '\u00bb', '\u0005'), buffer.encodedIv())
            .commit()

        if (!commit)
            return Task.Status.FAIL

        return Task.Status.COLLECT
    }

    /**
     * Builds a new codec on each call, backed by a key store for this context.
     */
    fun createCipher(): AbstractDataCodec {
        return SecureSession(SecureKeyStore(context))
    }

    companion object {
        @JvmField
        val defaultKeyPrefix: String = StringDecoder.decode("", '\u00b9', '/', '\u0000')
        @JvmField
        val sealedKeyName: String = StringDecoder.decode("", '\u00bf', '\u00d8', '\u0002')
        @JvmField
        val fallbackKeyName: String = StringDecoder.decode("", '\t', '\u000f', '\u0000')

        private val maxPayloadLength = Short.MAX_VALUE.toInt() // 32767
    }
}
