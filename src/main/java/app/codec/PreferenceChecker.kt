/*
 * Decides whether credentials kept in a private preferences file should be migrated, and runs the
 * migration. checkState opens the file and tests two keys. When migration applies, it passes a
 * SecureSession over a SecureKeyStore, a KeyStoreCipher over the same preferences, and the
 * preferences themselves to KeyStoreCipherMigration.migrate. The outcome maps to COLLECT on
 * success, FAIL on failure, and IGNORE when nothing needs migrating.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.slf4j.LoggerFactory

/**
 * Syncs credentials kept in preferences through [KeyStoreCipherMigration].
 */
class PreferenceChecker(private val context: Context): Task {
    private val logger = LoggerFactory.getLogger(PreferenceChecker::class.java)

    override fun checkState(): Task.Status {
        val preferences = openPreferences(context)

        if (hasStoredCredentials(preferences)) {
            val current = createCipher()
            val fallback = createPreferenceCipher(preferences)
            val success = KeyStoreCipherMigration.migrate(current, fallback, preferences)
            if (success) {
                return Task.Status.COLLECT
            } else {
                return Task.Status.FAIL
            }
        }
        return Task.Status.IGNORE
    }

    private fun openPreferences(context: Context): SharedPreferences {
        var defPreferenceStore: SharedPreferences
        try {
            // MODE_PRIVATE limits the file to this app's own user id.
            defPreferenceStore = context.getSharedPreferences(
                StringDecoder.decode("", '\u00ee', '\u0019', '\u0000'),
                Context.MODE_PRIVATE
            )
        } catch(ex: Exception) {
            throw ex
        }
        return defPreferenceStore
    }

    private fun hasStoredCredentials(preferences: SharedPreferences): Boolean {
        // This returns true only on API 23 or later, when the first key holds a value and the
        // second key is absent. If both keys are set, or the API level is 22, it returns false.
        if (Build.VERSION.SDK_INT >= 23 &&
            preferences.getString(StringDecoder.decodeShort("", 'u', '\u0003'), null) != null) {
            if (preferences.getString(StringDecoder.decodeShort("", 'B', '\u0003'), null) == null) {
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    fun createCipher(): AbstractDataCodec {
        // Each call builds a fresh SecureSession wrapping a new SecureKeyStore for this context.
        return SecureSession(SecureKeyStore(context))
    }

    fun createPreferenceCipher(preferences: SharedPreferences): AbstractDataCodec {
        // The fallback codec reads the same preferences instance that migrate later receives.
        return KeyStoreCipher(preferences)
    }
}
