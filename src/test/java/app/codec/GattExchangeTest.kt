/*
 * Drives both Bluetooth LE roles under Robolectric. In peripheral mode, a GATT server session lets
 * readers connect, write command frames, and get responses back by notification. In central mode,
 * a scanning service finds advertised readers and opens the nearest one. The test plays the
 * Bluetooth stack itself: it calls the server callback captured by the shadow and confirms each
 * added service. The code under test posts its work to a LooperThread, so each action is followed
 * by sync. Applet answers the APDUs as the card session, and Peripheral records states,
 * end-of-transmission frames and timeouts for the asserts.
 */
package app.codec

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.ble.gatt.GattReader
import java.time.Duration
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GattExchangeTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * A new thread starts in setUp and quits in tearDown, so no posted task carries over between
     * tests.
     */
    private lateinit var looper: LooperThread

    /**
     * ScanTask looks the Bluetooth manager up under a hidden service name, which the string stand-ins can't give:
     * this context stands in for the platform and answers an unknown name with the Bluetooth manager.
     */
    private val platform = object : ContextWrapper(context) {
        // Only a name the platform answers with null falls back to the Bluetooth manager.
        override fun getSystemService(name: String): Any? =
            super.getSystemService(name) ?: super.getSystemService(Context.BLUETOOTH_SERVICE)
    }
    private val applet = Applet()

    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x03, 0x0A, 0x0B, 0x0C, 0x00)
    private val challenge = byteArrayOf(0x80.toByte(), 0x11, 0x00, 0x00, 0x04, 1, 2, 3, 4)

    /** An applet session answering SELECT with a 30-byte FCI and 80 11 with its data reversed. */
    private inner class Applet : ConfigProvider {
        // When set, initialize throws, so the session never opens and the reader is refused.
        var refuse = false
        // Holds one entry per close call. The list is synchronized because close runs on the
        // session's thread while the test thread reads it.
        val closed = Collections.synchronizedList(ArrayList<Boolean>())
        override fun loadConfig(): CardSession = object : CardSession {
            override val needsReadback: Boolean get() = false
            override val isSessionOpen: Boolean get() = true
            override fun getErrorCode(): Int = 0
            override fun getErrorMessage(): String? = null
            override fun initialize(): ByteArray? = if (refuse) throw OperationException("no key") else null
            override fun close() { closed.add(true) }
            // bytes[1] is the INS byte. A4 answers with 30 counting bytes plus 90 00, 32 bytes in
            // all. 11 takes Lc from bytes[4] and reverses the data after the 5-byte header, so 01
            // 02 03 04 comes back as 04 03 02 01 90 00. Any other INS gets 6D 00.
            override fun transceive(bytes: ByteArray): ByteArray = when (bytes[1]) {
                0xA4.toByte() -> ByteArray(30) { it.toByte() } + byteArrayOf(0x90.toByte(), 0)
                0x11.toByte() -> bytes.copyOfRange(5, 5 + bytes[4]).reversedArray() + byteArrayOf(0x90.toByte(), 0)
                else -> byteArrayOf(0x6D, 0)
            }
        }
    }

    /** The peripheral's callbacks as PeripheralController joins them: each reader gets a connection from the hub. */
    private inner class Peripheral : PeripheralCallback, SessionCallback, AdvertisingCallback {
        val hub = CallbackHub(false)
        val states = Collections.synchronizedList(ArrayList<SessionState>())
        val gone = Collections.synchronizedList(ArrayList<Pair<String?, SessionState>>())
        val eots = Collections.synchronizedList(ArrayList<ByteArray>())
        val timeouts = Collections.synchronizedList(ArrayList<TimeoutKind>())
        var advertiser: ScanTask? = null
        val started = CountDownLatch(1)
        /**
         * Each scanned reader gets its own connection from the hub. It is built with the same
         * listOf(7) that Served uses to derive its UUIDs, and with this test's looper and applet.
         */
        override fun onDeviceScanned(device: ScannedPeer): DeviceConnection? =
            hub.connect(BleScanConfig(listOf(7)), this, looper, applet)
        override fun onSessionStateChanged(state: SessionState) {
            states.add(state)
        }
        override fun onDeviceStateChanged(peer: ScannedPeer?, state: SessionState) {
            gone.add(peer?.address() to state)
        }
        override fun onDataReceived(result: ByteArray) {
            eots.add(result)
        }
        override fun onTimeout(timeoutType: TimeoutKind, elapsedMillis: Long) {
            timeouts.add(timeoutType)
            // A timeout also stops the server session, if serve has started one.
            advertiser?.setRunning(false)
        }
        override fun onAdvertisingStopped() = started.countDown()
        override fun onDiscoveryFinished() {}
        override fun onScanResumed() {}
        override fun onScanPaused() {}
        override fun onScanError(code: Int) {}
        override fun onSessionEnded() {}
        override fun onConnectionAttempt() {}
        override fun onAdvertisementReceived() {}
        override fun onFragmentReceived(data: ByteArray) {}
        override fun onFragmentSent(data: ByteArray) {}
        override fun onBondingChanged() {}
        override fun onSecureChannelEstablished() {}
    }

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        looper = LooperThread.startThread("gatt-test") as LooperThread
    }

    @After
    fun tearDown() = looper.postQuitTask()

    /** Waits until every task posted so far on the looper has run. */
    private fun sync(on: LooperThread = looper) {
        val done = CountDownLatch(1)
        on.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    /**
     * Polls get up to 500 times, 10 ms apart, about 5 seconds in all. The non-local return leaves
     * repeat with the first non-null value.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(500) { get()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private class Served(val session: GattServerSession, val server: BluetoothGattServer) {
        val callback = shadowOf(server).gattServerCallback
        /**
         * The service and characteristic UUIDs both take the suffix 7, the same value given to
         * BleScanConfig when the session is created.
         */
        val characteristic = server.getService(UuidDeriver.deriveUuidWithSuffix(AdvertiserFactory.SERVICE_UUID_BASE, 7))
            .getCharacteristic(UuidDeriver.deriveUuid(AdvertiserFactory.CHARACTERISTIC_UUID_BASE, 7))
        /**
         * Readers subscribe by writing this client configuration descriptor.
         */
        val descriptor = characteristic.getDescriptor(UUID.fromString(AdvertiserFactory.CLIENT_CONFIGURATION_UUID))
    }

    /** Starts the peripheral's GATT server; the test plays the Bluetooth stack that confirms the added service. */
    private fun serve(peripheral: Peripheral, context: Context = platform, again: GattServerSession? = null): Served? {
        // Passing again reuses an existing session, so starting after a stop can be tested on the
        // same object.
        val session = again ?: AdvertiserFactory().createAdvertiser(looper, context, peripheral, BleScanConfig(listOf(7)))
            as GattServerSession
        peripheral.advertiser = session
        session.start()
        // gattServer is private, so it is read by reflection. On the platform path it is polled
        // below rather than read once.
        val field = GattServerSession::class.java.getDeclaredField("gattServer").apply { isAccessible = true }
        // Any other context skips the service confirmation. After sync the field is either null or
        // an open server, so a null result shows that no server was opened.
        if (context !== platform) {
            sync()
            return (field.get(session) as BluetoothGattServer?)?.let { Served(session, it) }
        }
        val server = await { field.get(session) as BluetoothGattServer? }
        val service = await { server.services.firstOrNull() }
        // Confirms the added service with status 0 through the callback the shadow captured, as
        // the Bluetooth stack would.
        shadowOf(server).gattServerCallback.onServiceAdded(0, service)
        sync()
        return Served(session, server)
    }

    /** Runs [reader]'s exchange over [served]: its writes, the phone's notifications, until nothing more is sent. */
    private fun exchange(reader: GattReader, served: Served, device: BluetoothDevice) {
        // Frames move in rounds. Each frame from the reader is written, then every change of the
        // characteristic value counts as one notification. Each notification goes to
        // reader.onFrame and is acknowledged with onNotificationSent. Replies gathered in one
        // round are written in the next, and the loop ends when a round produces none.
        var frames = reader.start()
        var last = served.characteristic.value
        while (frames.isNotEmpty()) {
            val next = ArrayList<ByteArray>()
            for (frame in frames) {
                reader.write(served.callback, device, served.characteristic, frame)
                sync()
                // Values are compared by identity, not content, so two notifications with equal
                // bytes still count as two.
                while (served.characteristic.value !== last) {
                    last = served.characteristic.value
                    next += reader.onFrame(last)
                    served.callback.onNotificationSent(device, 0)
                    sync()
                }
            }
            frames = next
        }
    }

    @Test
    fun peripheralServesTheReaderUntilItsEndOfTransmission() {
        val peripheral = Peripheral()
        val served = serve(peripheral)!!
        val first = adapter.getRemoteDevice("00:11:22:33:44:01")
        val second = adapter.getRemoteDevice("00:11:22:33:44:02")
        val reader = GattReader(5, select, challenge)

        reader.connectAndSubscribe(served.callback, first, served.descriptor)
        sync()
        // A second reader is turned away while the first one is served.
        reader.connectAndSubscribe(served.callback, second, served.descriptor)
        sync()
        // Only the second reader's connection is cancelled; the first keeps its connection.
        assertTrue(shadowOf(served.server).isConnectionCancelled(second))
        assertFalse(shadowOf(served.server).isConnectionCancelled(first))

        exchange(reader, served, first)

        // The 32-byte response to SELECT went back in two notifications (default MTU), the challenge came back reversed.
        assertEquals(2, reader.responses().size)
        assertEquals(32, reader.responses()[0].size)
        // The second response is the challenge data reversed plus 90 00, exactly as Applet builds
        // it.
        assertArrayEquals(byteArrayOf(4, 3, 2, 1, 0x90.toByte(), 0), reader.responses()[1])
        // One end-of-transmission frame arrives. After its first two bytes it carries the same 04
        // 03 02 01 as the challenge reply.
        assertArrayEquals(byteArrayOf(0xEE.toByte(), 0, 4, 3, 2, 1), peripheral.eots.single())
        val eot = EndOfTransmission(peripheral.eots.single())
        assertEquals(OpeningStatus.SUCCESS, eot.status())
        // The card session is closed exactly once for the whole exchange.
        assertEquals(1, applet.closed.size)
        assertTrue(peripheral.states.containsAll(listOf(SessionState.CONNECTED, SessionState.SUBSCRIBED,
            SessionState.RECEIVE, SessionState.TRANSMIT)))

        reader.disconnect(served.callback, first)
        sync()
        // gone pairs the reader's address with RECEIVE, while the session state list ends with
        // DISCONNECTED.
        assertEquals("00:11:22:33:44:01" to SessionState.RECEIVE, peripheral.gone.single())
        assertEquals(SessionState.DISCONNECTED, peripheral.states.last())

        // Stopping the session closes the GATT server, which the shadow reports.
        served.session.stop()
        sync()
        assertTrue(shadowOf(served.server).isClosed)
    }

    @Test
    fun aStoppedSessionReportsItsReaderGoneAndServesTheNextOneAfterARestart() {
        val peripheral = Peripheral()
        val served = serve(peripheral)!!
        val first = adapter.getRemoteDevice("00:11:22:33:44:05")
        GattReader(5, select).connectAndSubscribe(served.callback, first, served.descriptor)
        sync()
        // Stopping with a reader still connected reports that reader as gone, together with
        // RECEIVE.
        served.session.stop()
        sync()
        assertEquals("00:11:22:33:44:05" to SessionState.RECEIVE, peripheral.gone.single())
        val again = serve(peripheral, again = served.session)!!
        val next = adapter.getRemoteDevice("00:11:22:33:44:06")
        GattReader(5, select).connectAndSubscribe(again.callback, next, again.descriptor)
        sync()
        // The next reader is not cancelled, so the stopped session no longer counts the first one
        // as being served.
        assertFalse(shadowOf(again.server).isConnectionCancelled(next))

        // A restart (as when Bluetooth comes back) closes the running server first, then opens a new one.
        again.session.restart()
        val field = GattServerSession::class.java.getDeclaredField("gattServer").apply { isAccessible = true }
        // Polls until the field holds a server other than the previous one, then confirms that new
        // server's service.
        val renewed = await { (field.get(again.session) as BluetoothGattServer?)?.takeIf { it !== again.server } }
        shadowOf(renewed).gattServerCallback.onServiceAdded(0, await { renewed.services.firstOrNull() })
        sync()
        assertTrue(shadowOf(again.server).isClosed)
        assertFalse(shadowOf(renewed).isClosed)
    }

    @Test
    fun aSilentReaderTimesOutAndARefusedOneIsDropped() {
        // With the app's own context the session doesn't find the Bluetooth manager: no server is opened.
        assertNull(serve(Peripheral(), context))
        val peripheral = Peripheral()
        val served = serve(peripheral)!!
        val silent = adapter.getRemoteDevice("00:11:22:33:44:03")
        GattReader(5, select).connectAndSubscribe(served.callback, silent, served.descriptor)
        sync()
        // Moves the clock 2.5 seconds ahead while the subscribed reader sends nothing, then waits
        // for the timeout callback.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500))
        await { peripheral.timeouts.firstOrNull() }
        sync()
        // There is exactly one timeout, of kind CONNECTION. The reader is cancelled and reported
        // with TIMEOUT.
        assertEquals(TimeoutKind.CONNECTION, peripheral.timeouts.single())
        assertTrue(shadowOf(served.server).isConnectionCancelled(silent))
        assertEquals("00:11:22:33:44:03" to SessionState.TIMEOUT, peripheral.gone.single())

        // Without a key the applet session does not open: the reader is refused and its lease given back.
        applet.refuse = true
        val refused = adapter.getRemoteDevice("00:11:22:33:44:04")
        GattReader(5, select).connectAndSubscribe(served.callback, refused, served.descriptor)
        sync()
        assertTrue(shadowOf(served.server).isConnectionCancelled(refused))
        // last is used because gone already holds the timed-out reader; the refused one follows
        // with CLOSED.
        assertEquals("00:11:22:33:44:04" to SessionState.CLOSED, peripheral.gone.last())
    }

    @Test
    fun centralScanOpensTheNearReaderAndReportsItsResult() {
        val app = context as Application
        // Scan and connect permissions, a granted requested permission and the BLE feature are set
        // up before the scan service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val service = UUID.fromString("0000feed-0000-1000-8000-00805f9b34fb")
        val characteristic = UUID.fromString("0000beef-0000-1000-8000-00805f9b34fb")
        val se = StubSecureElement()
        // The secure element holds one key whose 16 bytes are all 0x11.
        se.applet().putKey("1.3.6.1.4.1.99.1", Metadata("ext-a", "Front door", null, 0), ByteArray(16) { 0x11 })
        val keys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "token")
        // Central mode, with reader id 7 mapped to the service and characteristic pair that the
        // readers below advertise.
        MobileKeysApi.getInstance().initialize(keys, ReaderConnectionController(null, ScanConfiguration(
            BluetoothMode.CENTRAL, mapOf(7 to UuidPair(service, characteristic)), RssiSensitivity.NORMAL, 3000L, 500L, null
        ), null))
        val events = Collections.synchronizedList(ArrayList<ReaderEventFactory.ReaderEvent>())
        EventBus.getInstance(context).register(EventReceiver { events.add(it as ReaderEventFactory.ReaderEvent) },
            ReaderEventFactory.ReaderEvent::class.java)
        val aid = SeosConstants.getSeosAppletAid()
        val select = SeosApduFactory.selectAidCommand(aid).toBytes()
        val opened = Collections.synchronizedList(ArrayList<String>())
        /** A stand-in reader at [address] that serves [gatt], and goes away once connected if [leave]. */
        fun reader(address: String, gatt: GattReader, leave: Boolean = false): ReaderAdvertiser {
            // The interceptor runs when the app opens a GATT connection to address. It records the
            // address and offers the reader's service, then hands the GATT callback to the
            // GattReader. With leave set, it drops the link right away.
            shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { connection ->
                opened += address
                shadowOf(connection).addDiscoverableService(gatt.service(service, characteristic))
                gatt.accept(connection, shadowOf(connection).gattCallback)
                if (leave) gatt.goAway()
            }
            return ReaderAdvertiser(address, "Door", service, false, true, 0x01)
        }
        val near = GattReader(6, select)
        val leaving = GattReader(6, select)
        try {
            val started = Robolectric.buildService(TestScanService::class.java, Intent()).create().startCommand(0, 1)
            // The service runs on its own looper. Three syncs let its start-up posts finish before
            // the scan callbacks are read.
            val loop = started.get().looper!!
            repeat(3) { sync(loop) }
            val scanCallbacks = { shadowOf(adapter.bluetoothLeScanner).scanCallbacks }
            // Exactly one scan callback is registered.
            assertEquals(1, scanCallbacks().size)
            // A reader at -90 dBm is advertised first, and a reader at -60 dBm after it. The
            // opened list below shows only the nearer one was connected.
            reader("00:11:22:33:44:20", GattReader(6, select)).advertise(scanCallbacks(), -90)
            repeat(3) { sync(loop) }
            reader("00:11:22:33:44:21", near).advertise(scanCallbacks(), -60)
            // Waits for a CLOSED event. Its status and opening type report the whole exchange with
            // near.
            val closed = await { events.firstOrNull { it.kind == ReaderEventFactory.Kind.CLOSED } }
            assertEquals(OpeningStatus.SUCCESS, closed.status)
            assertEquals(OpeningType.PROXIMITY, closed.openingType)
            // statusPayload is the reader's end-of-transmission frame without its first two bytes.
            assertArrayEquals(near.endOfTransmission().copyOfRange(2, near.endOfTransmission().size),
                closed.result!!.statusPayload)
            // SELECT got exactly one response: the select result built for the same AID.
            assertArrayEquals(ApduUtils.buildSelectResult(aid).toBytes(), near.responses().single())
            assertEquals(listOf("00:11:22:33:44:21"), opened)
            assertEquals(ReaderEventFactory.Kind.OPENED, events.first().kind)

            // A reader that drops right after connecting yields FAILED with
            // BLUETOOTH_COMMUNICATION_FAILED for its address, and it never gets an
            // end-of-transmission frame.
            reader("00:11:22:33:44:22", leaving, leave = true).advertise(scanCallbacks(), -60)
            val failed = await { events.firstOrNull { it.kind == ReaderEventFactory.Kind.FAILED } }
            assertEquals(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, failed.status)
            assertEquals("00:11:22:33:44:22", failed.reader!!.address())
            assertNull(leaving.endOfTransmission())
            // destroy stops the scan service before the global state is reset below.
            started.destroy()
        } finally {
            // Resets the global MobileKeysApi even if an assert failed, so later tests do not see
            // this instance.
            MobileKeysApi.getInstance().initialize(null as MobileKeys?, null)
        }
    }
}
