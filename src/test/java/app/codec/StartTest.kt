package app.codec

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import com.assaabloy.mobilekeys.api.MobileKeysApi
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
        assertTrue(keys.endpointInfo.isPersonalized)
        val session = keys.openReaderSession()
        val answer = session.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()))
        assertEquals(StatusWord.NO_ERROR, answer.status())
    }

    @Test
    fun startOnTheDeviceKeepsTheSecureElementCheck() {
        MobileKeysApi.getInstance().initialize(context, ReaderConnectionController(null, null, null), "token")
        val keys = MobileKeysApi.getInstance().mobileKeys
        assertTrue(keys is MobileKeysPrimary && keys is MobileKeysExtended)
        // The device's check runs before the secure element is used: its class is not here, so the use is refused.
        try {
            keys.listMobileKeys()
            throw AssertionError("the secure element was used without its check")
        } catch (expected: MobileKeysException) {
        }
    }
}
