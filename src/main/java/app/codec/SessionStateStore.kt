package app.codec

import android.content.SharedPreferences

/**
 * Moves the key data that [KeySyncStore] kept under the Android KeyStore cipher over to the current cipher,
 * then drops the old store's marker so that the move is done once.
 */
object SessionStateStore {
    @JvmStatic
    fun saveSession(current: AbstractDataCodec, fallback: AbstractDataCodec, preferences: SharedPreferences): Boolean {
        val alias = preferences.getString(StringResolver.decodeTriple("", '\u009f', '1', '\u0002'), null)
        val chunks = fallback.readChunks(
            EncryptedPayload(
                preferences.getString(StringResolver.decodeChars("", 'R', '\u0005'), null), EncryptedPayload.Mode.FIRST,
                preferences.getString(StringResolver.decodeChars("", '\u001d', '\u0001'), null), EncryptedPayload.Mode.FIRST,
                alias
            )
        )
        val checksum = KeySyncStore.computeChecksum(*chunks)
        return KeySyncStore.writeSyncState(chunks, checksum, preferences, current) {} &&
            preferences.edit().remove(StringDecoder.decodeShort("", 'u', '\u0003')).commit()
    }
}
