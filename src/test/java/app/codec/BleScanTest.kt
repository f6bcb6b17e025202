/*
 * Robolectric tests of BLE reader scanning. A CentralController registers a scan callback,
 * ReaderAdvertiser pushes adverts through it, and a reader registry reports add, update and remove
 * to a recorder, plus lifecycle events, into one shared list. Other tests cover Bluetooth
 * switching on and off, parsing the advertised profile, the scan service stopping itself, and a
 * started service moving between dual, central and peripheral modes. Each test gets a fresh looper
 * thread that is quit afterwards; sync posts marker tasks to wait for it. Simulated time is moved
 * forward with ShadowSystemClock to expire readers.
 */
package app.codec

import android.Manifest
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import java.nio.ByteBuffer
import java.time.Duration
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.applet.StubSecureElement
import stubs.ble.ReaderAdvertiser

/**
 * Records the looper and mode controller the service creates, so a test can sync on that looper
 * and reach the registry.
 */
class TestScanService : MobileKeyScanService() {
    var looper: LooperThread? = null
    var modes: ModeController? = null
    /**
     * The controller from super is returned unchanged; only references to it are kept.
     */
    override fun createScanController(configuration: ScanConfiguration, looper: LooperThread) =
        super.createScanController(configuration, looper).also { this.looper = looper; modes = it }
}

@RunWith(RobolectricTestRunner::class)
class BleScanTest {
    /**
     * The only service UUID in the scan configuration, so adverts for any other UUID are ignored.
     */
    private val lockService = UUID.fromString("0000fe00-a1b2-4c3d-8e9f-00112233aa01")
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var looper: LooperThread
    /**
     * Callbacks append on the looper thread while the test thread reads, so a copy-on-write list
     * is used.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val recorder = object : DeviceListener {
        override fun notifyAdded(device: BleReaderDevice) { events += "added ${device.name}" }
        override fun notifyUpdated(device: BleReaderDevice) { events += "updated ${device.name}" }
        override fun notifyRemoved(device: BleReaderDevice) { events += "removed ${device.name}" }
    }
    private val lifecycle = object : ScanLifecycle {
        override fun onFirstReader() { events += "first reader" }
        override fun onNoReaders() { events += "no reader" }
        override fun onConnectableReaders() { events += "connectable" }
        override fun onNoConnectableReaders() { events += "none connectable" }
    }

    private val readerA = ReaderAdvertiser("AA:00:00:00:00:01", "Door A", lockService, false, true, 0x01)
    /**
     * Adds bit 0x08 to 0x01; the registry later reports that reader as supporting enhanced tap,
     * and reader A, without the bit, as not.
     */
    private val readerB = ReaderAdvertiser("AA:00:00:00:00:02", "Door B", lockService, false, true, 0x01 or 0x08)
    /**
     * Advertises a random UUID that the configuration does not list, so no event ever names it.
     */
    private val stranger = ReaderAdvertiser("AA:00:00:00:00:03", "Other", UUID.randomUUID(), false, true, 0x01)

    @Before
    fun setUp() {
        // Scanning needs the runtime Bluetooth permissions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        // A new looper thread per test; tearDown quits it.
        looper = LooperThread.startThread("ble-test") as LooperThread
    }

    @After
    fun tearDown() {
        looper.postQuitTask()
    }

    /** Waits until the looper thread has run everything posted so far (and what that posted). */
    private fun sync(rounds: Int = 3, on: LooperThread = looper) = repeat(rounds) {
        val done = Semaphore(0)
        on.post { done.release() }
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS))
    }

    /**
     * Maps key 7 to a pair that starts with lockService; central mode unless the test says
     * otherwise.
     */
    private fun config(mode: BluetoothMode = BluetoothMode.CENTRAL) = ScanConfiguration(
        mode, mapOf(7 to UuidPair(lockService, UUID.randomUUID())), RssiSensitivity.NORMAL, 3000L, 500L, null
    )

    /**
     * Read fresh each time, because a scan restart replaces the registered callback.
     */
    private fun scanCallbacks() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /**
     * Wires the recorder and the lifecycle into the controller; the ref exposes the registry while
     * a session runs.
     */
    private fun central(ref: ModeController.ControllerRef) = CentralController(
        looper, lifecycle, ReaderFilterCreator(), CentralCallbacks().apply { addListener(recorder) },
        CallbackHub(false), null, ref
    )

    private fun setBluetooth(on: Boolean) {
        shadowOf(adapter).setEnabled(on)
        // The shadow adapter alone does not tell receivers, so the state change is also broadcast.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
            BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
        // Idles the main looper so the receiver gets the broadcast, then syncs so the controller's
        // reaction on its own looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        sync()
    }

    @Test
    fun scannerFeedsRegistryWhichAddsUpdatesAndExpiresReaders() {
        val ref = ModeController.ControllerRef()
        val controller = central(ref)
        controller.startScanning(app, config())
        sync()
        assertTrue(controller.isScanning())
        // Exactly one scan callback is registered after start.
        assertEquals(1, scanCallbacks().size)

        readerA.advertise(scanCallbacks(), -60)
        sync() // the first reader restarts the scan at low latency: its callback is briefly unregistered
        readerB.advertise(scanCallbacks(), -50)
        stranger.advertise(scanCallbacks(), -30)
        sync()
        // Neither reader is connectable, so "none connectable" comes before each add.
        assertEquals(listOf("first reader", "none connectable", "added Door A", "none connectable", "added Door B"), events)
        val registry = ref.readerRegistry()!!
        // Ordered by signal strength: B at -50 comes before A at -60.
        assertEquals(listOf("Door B", "Door A"), registry.getDevices().map { it.name })

        // A comes closer: its averaged signal passes B's, and the snapshot keeps the values of its moment.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        readerA.advertise(scanCallbacks(), -40)
        sync()
        assertEquals("updated Door A", events.last())
        val a = registry.findByAddress(readerA.address) as Reader
        // rssi() is smoothed: it lies between the old -60 and the new -40. rawRssi() is the last
        // sample.
        assertEquals(-48, a.rssi())
        assertEquals(-40, a.rawRssi())
        // A's smoothed -48 is now stronger than B's -50, so A moves to the front.
        assertEquals(listOf("Door A", "Door B"), registry.getDevices().map { it.name })
        assertTrue(registry.findByAddress(readerB.address)!!.isEnhancedTapSupported)
        assertFalse(a.isEnhancedTapSupported)

        // B keeps advertising, A goes away: the cleanup scheduler removes A only, then B too.
        events.clear()
        // A has been silent for 2000 ms; B's advert refreshes B.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000))
        readerB.advertise(scanCallbacks(), -50)
        sync()
        // At this point A has been silent 3500 ms and is removed, while B, silent 1500 ms, stays.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        sync()
        assertEquals(listOf("none connectable", "updated Door B", "removed Door A"), events)
        assertEquals(listOf("Door B"), registry.getDevices().map { it.name })
        // B has now been silent 4500 ms, so it is removed and the registry reports no readers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3000))
        sync()
        assertEquals(listOf("removed Door B", "no reader"), events.takeLast(2))
        assertTrue(registry.getDevices().isEmpty())

        val stopped = Semaphore(0)
        // The lambda runs once the session has fully stopped.
        controller.stopSession { stopped.release() }
        assertTrue(stopped.tryAcquire(5, TimeUnit.SECONDS))
        assertFalse(controller.isScanning())
        assertTrue(scanCallbacks().isEmpty())
        // Stopping also clears the registry from the ref.
        assertNull(ref.readerRegistry())
    }

    @Test
    fun bluetoothOffStopsScanningAndBluetoothOnResumesIt() {
        // Bluetooth is off before the start, so the start does not begin scanning.
        shadowOf(adapter).setEnabled(false)
        val controller = central(ModeController.ControllerRef())
        controller.startScanning(app, config())
        sync()
        assertFalse(controller.isScanning())

        // Turning Bluetooth on begins scanning without a new start call.
        setBluetooth(true)
        assertTrue(controller.isScanning())
        assertEquals(1, scanCallbacks().size)

        setBluetooth(false)
        assertFalse(controller.isScanning())
        // Stops without a completion callback; the sync lets the stop finish before tearDown.
        controller.stopSession()
        sync()
    }

    @Test
    fun advertisedProfileIsParsedWithItsFlags() {
        // Manufacturer data of a locked reader in the reverse role that offers proximity and enhanced tap.
        val record = ReaderAdvertiser("AA:00:00:00:00:09", "R", lockService, true, true, 0x09).advertisement()
        // The resolver reads the service UUID, label and profile from the advertisement record.
        val resolved = AdvertisementResolver(null).resolveConfig(record)
        val profile = resolved.config as CommunicationProfile
        assertEquals(lockService, resolved.serviceUuid)
        assertEquals("R", resolved.label)
        assertTrue(profile.isLocked)
        assertTrue(profile.isReverse)
        assertFalse(profile.isSecure)
        // Flag value 0x09 yields proximity (0x01) and enhanced tap (0x08).
        assertEquals(EnumSet.of(OpeningType.PROXIMITY, OpeningType.ENHANCED_TAP), profile.openingTypes)
        assertEquals(-60, profile.rssiConfiguration.rssiBle)

        // An extended profile declares as many bytes as it writes.
        val encoded = CommunicationProfile.encodeProfile(
            EnumSet.of(OpeningType.PROXIMITY), -60, -70, -80, -75, false, true, false, true, 4, 0x0102)
        // The low nibble of the first byte counts the bytes that follow it; a 9-byte profile
        // starts with nibble 8.
        assertEquals(encoded[0].toInt() and 0x0f, encoded.size - 1)
        val parsed = CommunicationProfile.parse(ByteBuffer.wrap(encoded), 302.toShort(), null)
        assertNotNull(parsed)
        // The encoded lock state survives the round trip.
        assertTrue(parsed.isLocked)
    }

    @Test
    fun scanServiceStopsItselfWithoutPermissionOrLibrary() {
        // Started in the foreground but without the Bluetooth permission: it takes the notification, then stops.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val notification = Notification.Builder(app, "ble").setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).build()
        // The notification passed in the start intent is used for the foreground.
        val first = Robolectric.buildService(TestScanService::class.java,
            Intent().putExtra(MobileKeyScanService.notificationExtra, notification)).create().startCommand(0, 1)
        // The service went into the foreground with exactly this notification before stopping.
        assertEquals(notification, shadowOf(first.get()).lastForegroundNotification)
        assertTrue(shadowOf(first.get()).isStoppedBySelf)
        first.destroy()

        // With the permission but before the library is initialised, a plain start stops as well, and nothing scans.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // No notification extra, so the service never enters the foreground.
        val second = Robolectric.buildService(TestScanService::class.java, Intent()).create().startCommand(0, 2)
        assertNull(shadowOf(second.get()).lastForegroundNotification)
        assertTrue(shadowOf(second.get()).isStoppedBySelf)
        // Neither start left a scan callback behind.
        assertTrue(scanCallbacks().isEmpty())
        second.destroy()
    }

    @Test
    fun startedServiceRunsDualCentralAndPeripheralModesUntilDestroyed() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        // The service checks for the BLE feature before running.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Keys backed by the stub secure element; the session callback does nothing.
        val keys = MobileKeysImpl(app, SecureElementSessionManager(StubSecureElement().connection()) {}, "token")
        // Keeps the configuration object, so later setBluetoothMode calls on it reach the running
        // service.
        val scan = config(BluetoothMode.DUAL)
        // Initialises the API singleton; the finally block resets it for other tests.
        MobileKeysApi.getInstance().initialize(keys, ReaderConnectionController(null, scan, null))
        // Counts registered receivers by their class.
        fun receivers(type: Class<*>) = shadowOf(app).registeredReceivers.count { type.isInstance(it.broadcastReceiver) }
        try {
            val started = Robolectric.buildService(TestScanService::class.java, Intent()).create().startCommand(0, 1)
            val service = started.get()
            // The looper captured by TestScanService; every later sync must target it, not the
            // test's own looper.
            val loop = service.looper!!
            sync(on = loop)
            // Dual: central scans, the screen is watched, the peripheral side waits for a connectable reader.
            assertEquals(1, scanCallbacks().size)
            assertEquals(1, receivers(ScreenOnOffReceiver::class.java))
            // The peripheral side registers no state receiver until a connectable reader appears.
            assertEquals(0, receivers(StateReceiver::class.java))

            val reverse = ReaderAdvertiser("AA:00:00:00:00:04", "Door R", lockService, true, true, 0x01)
            // One at a time: the first reader restarts the scan (low latency), swapping its callback.
            for ((reader, rssi) in listOf(readerA to -60, reverse to -50, stranger to -30)) {
                reader.advertise(scanCallbacks(), rssi)
                // Each advert is synced before the next, so scanCallbacks() returns the callback
                // that is registered at that moment.
                sync(on = loop)
            }
            val registry = service.modes!!.controllerRef.readerRegistry()!!
            // R at -50 comes before A at -60; the stranger's advert is ignored.
            assertEquals(listOf("Door R", "Door A"), registry.getDevices().map { it.name })
            // The connectable reader starts the peripheral side (its GATT server needs a hidden name).
            assertEquals(1, receivers(StateReceiver::class.java))
            // Two Bluetooth state receivers are registered while both sides run.
            assertEquals(2, receivers(BluetoothStateChangeReceiver::class.java))

            // Dual -> central drops the peripheral side only.
            scan.setBluetoothMode(BluetoothMode.CENTRAL)
            sync(on = loop)
            assertEquals(0, receivers(StateReceiver::class.java))
            assertEquals(0, receivers(ScreenOnOffReceiver::class.java))
            assertEquals(1, scanCallbacks().size)
            // Switching to central keeps both known readers.
            assertEquals(2, registry.getDevices().size)

            // Central -> peripheral: scanning and the registry end, the peripheral side runs.
            scan.setBluetoothMode(BluetoothMode.PERIPHERAL)
            sync(on = loop)
            assertTrue(scanCallbacks().isEmpty())
            // Peripheral mode stops scanning and drops the registry from the ref.
            assertNull(service.modes!!.controllerRef.readerRegistry())
            assertEquals(1, receivers(StateReceiver::class.java))
            // One Bluetooth state receiver remains for the peripheral side.
            assertEquals(1, receivers(BluetoothStateChangeReceiver::class.java))

            MobileKeyScanService.stopBleScanning(app)
            // stopBleScanning stops the service registered as BleScanService, not the
            // TestScanService subclass.
            assertEquals(BleScanService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            started.destroy()
            // The looper quits asynchronously after destroy; this waits up to 50 × 100 ms.
            repeat(50) { if (loop.isRunning) Thread.sleep(100) }
            assertFalse(loop.isRunning)
            // Destroying the service unregisters every state receiver.
            assertEquals(0, receivers(StateReceiver::class.java) + receivers(BluetoothStateChangeReceiver::class.java))
        } finally {
            // Clears the initialised keys and controller so other tests start without them.
            MobileKeysApi.getInstance().initialize(null as MobileKeys?, null)
        }
    }
}
