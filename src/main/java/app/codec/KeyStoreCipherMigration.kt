package app.codec

import android.content.SharedPreferences

/**
 * Moves the key data and the secret that [KeySyncStore] kept under the Android KeyStore cipher over to the current
 * cipher, then drops the old store's marker so that the move is done once.
 */
object KeyStoreCipherMigration {
    private val aliasKey = StringResolver.decodeTriple("", '\u009f', '1', '\u0002')
    private val secretKey = StringResolver.decodeChars("", '>', '\u0005')
    private val secretIvKey = StringResolver.decodeChars("", '\u00c0', '\u0005')

    @JvmStatic
    fun migrate(current: AbstractDataCodec, fallback: AbstractDataCodec, preferences: SharedPreferences): Boolean {
        val alias = preferences.getString(aliasKey, null)
        val chunks = fallback.readChunks(
            EncryptedPayload(
                preferences.getString(StringResolver.decodeChars("", 'R', '\u0005'), null), EncryptedPayload.Mode.FIRST,
                preferences.getString(StringResolver.decodeChars("", '\u001d', '\u0001'), null), EncryptedPayload.Mode.FIRST,
                alias
            )
        )
        val secret = preferences.getString(secretKey, null)?.let {
            fallback.readBytes(EncryptedPayload(it, EncryptedPayload.Mode.SECOND, preferences.getString(secretIvKey, null), EncryptedPayload.Mode.SECOND, alias))
        }
        // The secret is written again below, under the current cipher, so that writeSyncState does not read it.
        preferences.edit().remove(secretKey).remove(secretIvKey).commit()
        if (!KeySyncStore.writeSyncState(chunks, KeySyncStore.computeChecksum(*chunks), preferences, current) {}) {
            return false
        }
        val editor = preferences.edit().remove(StringDecoder.decodeShort("", 'u', '\u0003'))
        if (secret != null) {
            val payload = current.encrypt(secret, preferences.getString(aliasKey, null))
            editor.putString(secretKey, payload.encodedCipherText()).putString(secretIvKey, payload.encodedIv())
        }
        return editor.commit()
    }
}
