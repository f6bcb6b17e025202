/*
 * Encrypts and decrypts byte arrays with symmetric keys kept in one KeyStore that all instances
 * share, one entry per Codec.Algorithm name. encrypt picks an algorithm from the requested alias,
 * fetches or generates its key, and streams the input through a fresh Cipher. It returns the
 * ciphertext, the IV the cipher chose and the key name in an EncryptedPayload; decrypt reverses
 * this with the payload's alias and IV. resolveAlias replaces the key of the algorithm that
 * follows the requested one, and clearAll deletes every algorithm's key plus one preference entry.
 * The public entry points turn failures into ApiException.
 */
package app.codec

import android.annotation.TargetApi
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Key generation uses KeyGenParameterSpec, which needs API 23; the SharedPreferences instance is
 * read only by clearAll.
 */
@TargetApi(Build.VERSION_CODES.M)
open class KeyStoreCipher(private val prefs: SharedPreferences) : AbstractDataCodec() {

    companion object {
        /**
         * The KeyStore is built on first use. If createKeyStore throws, Kotlin's lazy stores no
         * value, so the next access tries again.
         */
        private val keyStore: KeyStore by lazy { createKeyStore() }
        /**
         * Key size in bits for setKeySize: 0x80 is 128.
         */
        private const val keySize = 0x80
        private val aliasPrefix = StringResolver.decodeChars("", '\u0089', '\u0001')
        private val aliasSuffix = StringResolver.decodeChars("", '/', '\u0004')

        private fun createKeyStore(): KeyStore = try {
            // load(null) must run before any lookup. A failure here reports the decryption error
            // code even when encrypt caused the first access.
            KeyStore.getInstance(StringResolver.decodeTriple("", '~', '=', '\u0000')).apply { load(null) }
        } catch (failure: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failure)
        }
    }

    data class BufferSizeRule(val condition: () -> Boolean, val size: Int)

    private val logger: Logger = LoggerFactory.getLogger(KeyStoreCipher::class.java)!!

    // Copy buffer size: the first candidate whose condition holds wins, otherwise 16 KiB is used.
    private val bufferSizeRules = listOf(
        BufferSizeRule(
            {
                // Example: on API 23 with a manufacturer or brand equal to the decoded name,
                // ignoring case, the rule gives 0x800, a 2 KiB buffer. On API 24 or later the rule
                // is false and 0x4000 applies.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                    listOf(android.os.Build.MANUFACTURER, android.os.Build.BRAND).any {
                        it.equals(
                            StringResolver.decodeChars("", '\u00f2', '\u0002'),
                            ignoreCase = true,
                        )
                    }
            },
            0x800,
        )
    )
    /**
     * This is evaluated once per instance at construction, so the device check does not run again
     * on each copy.
     */
    private val copyBufferSize = bufferSizeRules.firstOrNull { it.condition() }?.size ?: 0x4000

    override fun encrypt(`in`: ByteArray, keyAlias: String): EncryptedPayload = try {
        // The KeyStore alias is the parsed algorithm's name, not the caller's string, so requested
        // aliases that parse to the same algorithm share one key.
        val algorithm = Codec.Algorithm.parse(keyAlias, Codec.Algorithm.DEFAULT)
        val encryptionKey = getOrCreateKey(algorithm.name)
        // Every exception, including the RuntimeException from encryptWithKey, is wrapped as an
        // encryption failure.
        encryptWithKey(`in`, encryptionKey, algorithm.name)
    } catch (failure: Exception) {
        throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, failure)
    }

    override fun decrypt(encrypted: EncryptedPayload): ByteArray = try {
        // The stored alias is used without parsing. If that entry is gone, getOrCreateKey
        // generates a new, different key, so the old ciphertext cannot be recovered.
        val key = getOrCreateKey(encrypted.alias)
        decryptWithKey(encrypted.cipherText, key, encrypted.iv)
    } catch (failure: Exception) {
        throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failure)
    }

    override fun clearAll() {
        try {
            // Each algorithm value's entry is removed, and deleteKey skips the ones that are
            // missing.
            Codec.Algorithm.values().forEach { deleteKey(it.name) }
            // commit() writes synchronously, and its boolean result is not checked.
            prefs.edit().remove(StringResolver.decodeTriple("", '\u00b4', '\u00a6', '\u0001')).commit()
        } catch (failure: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, failure)
        }
    }

    override fun resolveAlias(requestedAlias: String?): String = try {
        val algorithm = Codec.Algorithm.parse(requestedAlias, Codec.Algorithm.DEFAULT)
        // The key that gets replaced belongs to the value returned by next(), not to the parsed
        // algorithm itself.
        val requestedKey = algorithm.next()
        // Deleting first forces getOrCreateKey to generate a fresh key instead of returning the
        // existing one.
        deleteKey(requestedKey.name)
        getOrCreateKey(requestedKey.name)
        requestedKey.name
    } catch (failure: Exception) {
        throw ApiException(InternalErrorCode.INTERNAL_ERROR, failure)
    }

    override fun hasStoredKeys(): Boolean = false

    // Reuses the stored key only while its alias is still present; otherwise a new one is generated.
    @Throws(
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class,
    )
    open fun getOrCreateKey(algorithm: String): Key {
        // getKey with a null password runs first; the alias check then decides between returning
        // that key and generating a new one.
        val key = keyStore.getKey(algorithm, null)
        return if (key != null && keyStore.containsAlias(algorithm)) key else generateKey(algorithm)
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    open fun generateKey(algorithm: String): Key {
        val keyGenerator = KeyGenerator.getInstance(StringResolver.decodeChars("", '\u00d1', '\u0004'), StringResolver.decodeChars("", 't', '\u0002'))
        // Purposes 3 is the bitwise OR of KeyProperties.PURPOSE_ENCRYPT (1) and PURPOSE_DECRYPT
        // (2). The spec's alias is the algorithm name, which getOrCreateKey and deleteKey look up.
        val paramSpec = KeyGenParameterSpec.Builder(algorithm, 3).run {
            this.setBlockModes(StringResolver.decodeChars("", '\u00d3', '\u0003'))
            this.setEncryptionPaddings(StringResolver.decodeTriple("", '\t', 'B', '\u0002'))
            this.setUserAuthenticationRequired(false)
            this.setRandomizedEncryptionRequired(false)
            this.setKeySize(keySize)
            this.build()
        }
        keyGenerator.init(paramSpec)
        return keyGenerator.generateKey()
    }

    open fun containsKey(algorithm: String): Boolean = try {
        // A KeyStoreException counts as absent, which makes deleteKey skip that entry.
        keyStore.containsAlias(algorithm)
    } catch (failure: KeyStoreException) {
        false
    }

    open fun deleteKey(algorithm: String) {
        if (!containsKey(algorithm)) return
        try {
            keyStore.deleteEntry(algorithm)
        } catch (failure: KeyStoreException) {
            // A key that cannot be deleted is left in place.
        }
    }

    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher = Cipher.getInstance(StringResolver.decodeChars("", '\u009c', '\u0004'))

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun encryptWithKey(`in`: ByteArray, key: Key, algorithm: String): EncryptedPayload = try {
        val cipher = createCipher().apply {
            // No IV is passed when encrypting, so the cipher supplies one, and cipher.iv reads it
            // back for the payload.
            init(Cipher.ENCRYPT_MODE, key)
        }
        val cipherText = applyCipher(cipher, `in`)
        EncryptedPayload(cipherText, cipher.iv, algorithm)
    } catch (failure: InvalidKeyException) {
        // key.encoded can be null, and then a fixed fallback string replaces the length in the
        // message.
        val message = StringResolver.decodeChars("", '\u00ab', '\u0000') + algorithm + StringResolver.decodeTriple("", '\u0016', '9', '\u0002') +
            key.algorithm + StringResolver.decodeChars("", 'K', '\u0002') + key.format + StringResolver.decodeChars("", '\u001d', '\u0001') + (key.encoded?.size?.toString() ?: StringResolver.decodeChars("", '\u00cd', '\u0005'))
        throw RuntimeException(message, failure)
    } catch (failure: GeneralSecurityException) {
        throw RuntimeException(failure)
    } catch (failure: IOException) {
        throw RuntimeException(failure)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun decryptWithKey(`in`: ByteArray, key: Key, iv: ByteArray): ByteArray = try {
        val cipher = createCipher().apply {
            // The IV must be the one saved by encryptWithKey, or the output will not match the
            // original plaintext.
            init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        }
        applyCipher(cipher, `in`)
    } catch (failure: GeneralSecurityException) {
        // Errors leave here as ApiException, and decrypt wraps them a second time.
        throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failure)
    } catch (failure: IOException) {
        throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, failure)
    }

    @Throws(IOException::class)
    private fun applyCipher(cipher: Cipher, `in`: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream()
        // use closes the inner input first and then the cipher stream, after the whole input has
        // been copied in chunks of copyBufferSize bytes.
        CipherOutputStream(buffer, cipher).use { out ->
            ByteArrayInputStream(`in`).use { input ->
                input.copyTo(out, copyBufferSize)
            }
        }
        // Closing the cipher stream writes the final block, so the buffer is read afterwards.
        return buffer.toByteArray()
    }
}
