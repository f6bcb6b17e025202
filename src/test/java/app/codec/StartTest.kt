/*
 * Drives MobileKeysImpl over a StubSecureElement through three paths: listing keys and answering a
 * SELECT through a reader session, endpoint setup against a SetupServer whose URL reaches
 * ServerClient through a system property, and the default initialize path, which must refuse to
 * use the secure element. Each test first marks INTERNET as requested and granted so network use
 * is allowed.
 */
package app.codec

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.applet.StubSecureElement
import stubs.setupserver.SetupServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun allowNetwork() {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
    }

    @Test
    fun mobileKeysRunThroughTheSecureElementChain() {
        val se = StubSecureElement()
        se.applet().putKey("1.3.6.1.4.1.99.1", Metadata("ext-a", "Front door", null, 0), ByteArray(16) { 1 })
        val keys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "token")

        assertEquals(listOf("ext-a"), keys.listMobileKeys().map { it.externalId })
        // With one key in the applet, the endpoint reports itself as personalized.
        assertTrue(keys.endpointInfo.isPersonalized)
        val session = keys.openReaderSession()
        val answer = session.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()))
        assertEquals(StatusWord.NO_ERROR, answer.status())
    }

    @Test
    fun endpointSetupThroughTheEntryPointInstallsTheServersKey() {
        val server = SetupServer().invite("GOOD", "1.3.6.1.4.1.99.1", 16)
        // ServerClient reads its base URL from this property. The finally block clears it so that
        // later tests use the default.
        System.setProperty(ServerClient.BASE_URL_SETTING, server.url())
        try {
            val se = StubSecureElement()
            val keys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "token")
            val outcome = ArrayList<Any>()
            keys.endpointSetup("GOOD", object : MobileKeysCallback {
                override fun handleMobileKeysTransactionCompleted() { outcome.add("completed") }
                override fun handleMobileKeysTransactionFailed(e: MobileKeysException) { outcome.add(e) }
            })
            // endpointSetup completes asynchronously, so the loop idles the main looper to run
            // posted callbacks and checks the outcome up to 100 times, 50 ms apart, which is about
            // five seconds before the assertion fails.
            for (i in 0 until 100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (outcome.isNotEmpty()) break
                Thread.sleep(50)
            }
            assertEquals(listOf<Any>("completed"), outcome)
            assertEquals(1, keys.listMobileKeys().size)
        } finally {
            System.clearProperty(ServerClient.BASE_URL_SETTING)
            server.close()
        }
    }

    @Test
    fun startOnTheDeviceKeepsTheSecureElementCheck() {
        // Initializing with only a context and an empty controller takes the default device path,
        // not a manager passed in.
        MobileKeysApi.getInstance().initialize(context, ReaderConnectionController(null, null, null), "token")
        val keys = MobileKeysApi.getInstance().mobileKeys
        assertTrue(keys is MobileKeysPrimary && keys is MobileKeysExtended)
        // The device's check runs before the secure element is used: its class is not here, so the use is refused.
        try {
            // Listing must throw MobileKeysException. Reaching the next line means the check was
            // skipped.
            keys.listMobileKeys()
            throw AssertionError("the secure element was used without its check")
        } catch (expected: MobileKeysException) {
        }
    }
}
