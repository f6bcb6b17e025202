/*
 * The library is started with a session manager built directly over the stub, so the device-level
 * check is not part of the path. A ReaderConnectionController bundles the NFC, Bluetooth scan and
 * network settings. Events from the HCE service reach a receiver on the shared EventBus and are
 * printed once the main looper is idled. The scan service works only after the Robolectric shadows
 * grant the Bluetooth permissions, the LE feature and an enabled adapter.
 */
package app.codec

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.util.SeosConstants
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.applet.StubSecureElement

/**
 * The README's start example, run only by its own command: Robolectric is the Android host. It starts the library
 * on the stand-in secure element with two keys, lists them, hands the HCE service a SELECT APDU and starts a scan
 * service, printing what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Overrides only createScanController, to print the requested Bluetooth mode before handing
     * over to the normal controller.
     */
    class ExampleScanService : MobileKeyScanService() {
        override fun createScanController(configuration: ScanConfiguration, looper: LooperThread): ModeController {
            println("scan service: scanning in mode " + configuration.bluetoothMode())
            return super.createScanController(configuration, looper)
        }
    }

    @Test
    fun run() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The host application may use the network, as the analytics client needs.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        val se = StubSecureElement()
        se.applet().putKey("1.3.6.1.4.1.99.1", Metadata("front-door", "Front door", null, 0), ByteArray(16) { 0x11 })
        se.applet().putKey("1.3.6.1.4.1.99.2", Metadata("garage", "Garage", null, 0), ByteArray(16) { 0x22 })
        // The example begins behind the secure element's reflective check, as the tests do.
        val mobileKeys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "example-token")
        // The scan configuration maps key 1 to a pair of random UUIDs, so no real reader would
        // match it.
        val controller = ReaderConnectionController(
            NfcParameters(true, { true }, 2000, 0L, 1),
            ScanConfiguration(BluetoothMode.CENTRAL, mapOf(1 to UuidPair(UUID.randomUUID(), UUID.randomUUID())),
                RssiSensitivity.NORMAL, 3000L, 500L, null),
            SeosNetworkController(NetworkParameters(2000, 2000), EventBus.getInstance(context)),
        )
        // Registers the ready-made instance with the singleton before the HCE service is created.
        MobileKeysApi.getInstance().initialize(mobileKeys, controller)
        println("initialised: " + MobileKeysApi.getInstance().isInitialized)
        mobileKeys.listMobileKeys().forEach { println("key: " + it.identifier.value() + " " + it.externalId) }

        // The receiver is registered only for HceConnectionEvent, which makes the cast safe.
        EventBus.getInstance(context).register(EventReceiver { println("event: " + (it as HceConnectionEvent).type) }, HceConnectionEvent::class.java)
        val hce = Robolectric.buildService(HceService::class.java).create().get()
        val select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes()
        // processCommandApdu may return null, and the safe call then prints "null" instead of a
        // hex string.
        println("HCE SELECT " + HexUtils.toHex(select) + " -> " + hce.processCommandApdu(select, null)?.let(HexUtils::toHex))
        hce.onDeactivated(0)
        // Idling the main looper delivers the events posted during processing and deactivation, so
        // their lines are printed here.
        shadowOf(Looper.getMainLooper()).idle()

        // The scan service is started only after these three shadow settings, so it does not stop
        // at a missing permission, feature or adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf((context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val scan = Robolectric.buildService(ExampleScanService::class.java).create()
        scan.withIntent(Intent(context, ExampleScanService::class.java)).startCommand(0, 1)
        println("scan service: stopped itself " + shadowOf(scan.get()).isStoppedBySelf)
    }
}
