/*
 * Tests the storage layer: start-up migration run by OpeningSessionFactory over older preference
 * files, TaskExecutor's report when a task fails, the endpoint check, KeySyncStore rewriting its
 * sync state, SecureSession's refusal of the default key and of altered data, and
 * DevicePreferences moving older files into the current one. FixedKey supplies a known key so data
 * can be written here and read back. Events tracked by the listener are collected so tests can
 * assert exactly which migration reports were made.
 */
package app.codec

import android.content.Context
import android.content.pm.PackageManager
import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.ArrayDeque
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Only track is recorded; the other listener callbacks are ignored.
     */
    private val events = mutableListOf<Event>()
    private val listener = object : EventTracker {
        override fun onStart() {}
        override fun onMessage(message: String, direction: Int) {}
        override fun onMode(mode: Event.Type) {}
        override fun track(event: Event) { events.add(event) }
        override fun onText(message: String) {}
    }

    /** Key material in place of SecureKeyStore, whose derivation stops at hidden class names. */
    private class FixedKey(private val key: ByteArray) : AesCtsCipher() {
        /**
         * Returns a clone, so a caller that overwrites the array cannot change the fixed key.
         */
        override fun getKey() = key.clone()
        /**
         * No-op, so the same key is used on every call.
         */
        override fun resetKey() {}
    }

    /**
     * The key bytes are it*7+1, that is 1, 8, 15 up to 106, which differs from
     * AesCtsCipher.defaultKey that SecureSession refuses.
     */
    private val session = SecureSession(FixedKey(ByteArray(16) { (it * 7 + 1).toByte() }))
    private fun sync(a: Char, b: Char) = StringResolver.decodeChars("", a, b)
    private val aliasKey = StringResolver.decodeTriple("", '\u009f', '1', '\u0002')

    /**
     * Opens a private SharedPreferences file by name, the same way the code under test reaches its
     * stores.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun startUpMigrationLeavesEmptyAndFinishedStoresAlone() {
        val factory = OpeningSessionFactory(context, listener)
        // With no older stores present, the opening session is active.
        assertTrue(factory.createSession().execute().isActive)
        // An older store whose move to the current cipher was already made.
        prefs(StringDecoder.decode("", '\u00ee', '\u0019', '\u0000')).edit()
            .putString(StringDecoder.decodeShort("", 'u', '\u0003'), "x")
            .putString(StringDecoder.decodeShort("", 'B', '\u0003'), "x").commit()
        // A store with both markers set is already finished, so it is left alone and no event is
        // tracked.
        assertTrue(factory.createSession().execute().isActive)
        assertEquals(emptyList<Event>(), events)
    }

    @Test
    fun startUpMigrationOfKeyStoreDataEndsInMigrationException() {
        // Two records left under the Android KeyStore cipher, as KeySyncStore wrote them.
        val old = prefs(StringDecoder.decode("", '\u00ee', '\u0019', '\u0000'))
        // Encrypts two chunks, [1,2] and [3], under the test key in FIRST mode. Ciphertext and IV
        // are stored beside the alias PRIMARY.
        val data = session.encodeChunks(arrayOf(byteArrayOf(1, 2), byteArrayOf(3)), null)
        old.edit().putString(StringDecoder.decodeShort("", 'u', '\u0003'), "x").putString(aliasKey, "PRIMARY")
            .putString(sync('R', '\u0005'), data.encodedCipherText(EncryptedPayload.Mode.FIRST))
            .putString(sync('\u001d', '\u0001'), data.encodedIv(EncryptedPayload.Mode.FIRST)).commit()

        // The failing task is named at the end of the message, its cause carries
        // DATA_STORAGE_DECRYPTION_FAILED, a single event reports nothing moved, and the older
        // record stays in place.
        val e = assertThrows(MigrationException::class.java) {
            OpeningSessionFactory(context, listener).createSession().execute()
        }
        assertTrue(e.message!!.endsWith("PreferenceChecker"))
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, (e.cause as ApiException).errorCode)
        assertEquals(mapOf("moved" to emptyList<String>(), "failed" to "PreferenceChecker"), events.single().properties)
        assertTrue(old.contains(StringDecoder.decodeShort("", 'u', '\u0003')))
    }

    @Test
    fun failingTaskNamesTheTasksAlreadyMoved() {
        // CredentialStore over a damaged store: a record count and data that no key opens.
        prefs(StringDecoder.decodeChars("", '{', '\u0002')).edit()
            .putInt(StringDecoder.decodeChars("", '\u00bd', '\u0005'), 2)
            .putString(StringDecoder.decodeChars("", '\u008c', '\u0005'), "1")
            .putString(StringDecoder.decodeTriple("", '\u00ff', '\u00e2', '\u0001'), "AAEC")
            .putString(StringDecoder.decodeTriple("", '\u009d', '&', '\u0000'), "AAEC").commit()
        // A task whose checkState returns COLLECT counts as moved, so its name must appear in the
        // report.
        val moved = object : Task { override fun checkState() = Task.Status.COLLECT }
        val e = assertThrows(MigrationException::class.java) {
            // Tasks run in list order: the first completes, then CredentialStore fails on the
            // damaged store.
            TaskExecutor(listOf(moved, CredentialStore(context)), listener).execute()
        }
        assertTrue(e.message!!.endsWith("CredentialStore"))
        assertEquals(Event.Type.MIGRATION, events.single().type())
        assertEquals(listOf(nameOf(moved)), events.single().properties["moved"])
    }

    @Test
    fun endpointCheckNeedsTheEndpointSetUp() {
        val settings = DevicePreferences(context)
        var completed = false
        val callback = object : MobileKeysCallback {
            override fun handleMobileKeysTransactionCompleted() { completed = true }
            override fun handleMobileKeysTransactionFailed(e: MobileKeysException) {}
        }
        // Each call builds a new session, so the second attempt sees the secret created in
        // between.
        val open = {
            OpeningSessionFactory(context, listener)
                .openSession(callback, ServerClient(), SessionConfig(), settings, ArrayDeque(), emptyList())
        }
        // Without a secret the endpoint check fails with ENDPOINT_ERROR as the cause.
        val e = assertThrows(MigrationException::class.java) { open().execute() }
        assertEquals(InternalErrorCode.ENDPOINT_ERROR, (e.cause as ApiException).errorCode)

        settings.createSecret() // as the setup does before its invitation request
        open().execute().activate()
        assertTrue(completed)
    }

    @Test
    fun keySyncStateMovesTheSecretToTheNewKeyAndReadsBack() {
        val store = SecureElementFactory(context).getPreferences(context)
        val secret = byteArrayOf(9, 8, 7)
        val old = session.encrypt(secret, null)
        // The secret starts out encrypted under the test key in the default mode, which the sync
        // write must move.
        store.edit().putString(sync('>', '\u0005'), old.encodedCipherText())
            .putString(sync('\u00c0', '\u0005'), old.encodedIv()).commit()
        val reports = mutableListOf<Event>()

        // Two rounds: first a 3-byte chunk and a 40-byte chunk holding 0 to 39, then a single
        // 1-byte chunk. The second round checks that a write replaces the earlier state.
        for (chunks in listOf(arrayOf(byteArrayOf(1, 2, 3), ByteArray(40) { it.toByte() }), arrayOf(byteArrayOf(4)))) {
            val sum = KeySyncStore.computeChecksum(*chunks)
            // The write returns true and reports one event each round.
            assertTrue(KeySyncStore.writeSyncState(chunks, sum, store, session) { reports.add(it) })
            val stored = session.readChunks(EncryptedPayload(
                store.getString(sync('R', '\u0005'), null), EncryptedPayload.Mode.FIRST,
                store.getString(sync('\u001d', '\u0001'), null), EncryptedPayload.Mode.FIRST, store.getString(aliasKey, null)))
            assertEquals(chunks.map { it.toList() }, stored.map { it.toList() })
            // The checksum is stored as a long and must equal computeChecksum over the same
            // chunks.
            assertEquals(sum, store.getLong(sync('\u008a', '\u0003'), 0))
            // Read in SECOND mode without an alias, the moved secret still decrypts to 9, 8, 7.
            assertArrayEquals(secret, session.readBytes(EncryptedPayload(
                store.getString(sync('>', '\u0005'), null), EncryptedPayload.Mode.SECOND,
                store.getString(sync('\u00c0', '\u0005'), null), EncryptedPayload.Mode.SECOND, null)))
        }
        // The stored ciphertext differs from the first encryption, so the secret was rewritten and
        // not just kept.
        assertFalse(old.encodedCipherText() == store.getString(sync('>', '\u0005'), null))
        assertEquals(listOf(Event.Type.VERSION, Event.Type.VERSION), reports.map { it.type() })
    }

    @Test
    fun secureSessionRefusesTheDefaultKeyAndTamperedData() {
        assertThrows(SecurityException::class.java) {
            // Encrypting under the default key throws SecurityException.
            SecureSession(FixedKey(AesCtsCipher.defaultKey)).encrypt(byteArrayOf(1), null)
        }
        val sealed = session.encodeChunks(arrayOf(byteArrayOf(1), byteArrayOf(2)), null)
        // Adding 1 to the first ciphertext byte must make readChunks fail with
        // DATA_STORAGE_DECRYPTION_FAILED instead of returning altered chunks.
        sealed.cipherText[0] = (sealed.cipherText[0] + 1).toByte()
        val e = assertThrows(ApiException::class.java) { session.readChunks(sealed) }
        assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.errorCode)
    }

    @Test
    fun deviceInfoMovesOlderPreferenceFilesAndRegistersOnHceDevices() {
        // Each older version left a marker file, a file with the value and a file that is cleared.
        prefs(StringDecoder.decodeChars("", '\u00e7', '\u0002')).edit().putBoolean(StringDecoder.decodeChars("", '\u0097', '\u0000'), true).commit()
        prefs(StringDecoder.decodeTriple("", '\u00bc', '\u00f2', '\u0001')).edit().putBoolean(StringDecoder.decodeChars("", '\r', '\u0001'), true).commit()
        val legacyFlag = prefs(StringDecoder.decodeChars("", '\u00a6', '\u0002'))
        // This file holds only a leftover entry, which must be cleared after the move.
        legacyFlag.edit().putString("left", "over").commit()
        prefs(StringDecoder.decodeChars("", 'Y', '\u0000')).edit().putBoolean(StringDecoder.decodeTriple("", '\u00b8', '/', '\u0000'), true).commit()
        prefs(StringDecoder.decodeChars("", '\u00e7', '\u0000')).edit().putLong(StringDecoder.decodeTriple("", '\u00e8', 'T', '\u0003'), 1234L).commit()
        val legacyTime = prefs(StringDecoder.decodeTriple("", '\u00ac', '\r', '\u0002'))
        legacyTime.edit().putString("left", "over").commit()
        // With the HCE feature present and the registered flag reset, constructing
        // DevicePreferences must register again.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        Registration.registered = false

        // The constructor itself moves the older files, so the checks below need no further call.
        val settings = DevicePreferences(context)
        val current = prefs(StringDecoder.decodeChars("", 'c', '\u0004'))
        // The flag and the timestamp 1234 now appear in the current file, and both leftover files
        // are empty.
        assertTrue(current.getBoolean(StringDecoder.decodeTriple("", '\u0082', 'J', '\u0001'), false))
        assertEquals(1234L, current.getLong(StringDecoder.decodeChars("", '\u00d8', '\u0001'), -1))
        assertTrue(legacyFlag.all.isEmpty() && legacyTime.all.isEmpty())
        assertTrue(settings.isRegistered)

        // Timestamps are kept per endpoint and read back by a new instance, so they are persisted
        // and not held in memory.
        settings.setTimestampFor("endpoint-1", 77L)
        assertEquals(77L, DevicePreferences(context).getTimestampFor("endpoint-1"))
    }
}
