/*
 * Drives the HCE path under Robolectric. start() grants INTERNET, optionally stores one key in the
 * shared applet, and initializes MobileKeysApi with NfcParameters carrying the back-off and the
 * number of transactions needed. Each test then builds an HceService, feeds it command APDUs
 * through processCommandApdu, and ends each exchange with onDeactivated. A null answer means the
 * reader got nothing. Events come through listen(), and timing is checked by moving the main
 * looper's clock with idle().
 */
package app.codec

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import android.os.PowerManager
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.util.SeosConstants
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.applet.StubApplet
import stubs.applet.StubSecureElement

@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * One secure element per test instance. A key put into its applet after start() is therefore
     * in the same applet the running library reads.
     */
    private val se = StubSecureElement()
    private val oid = "1.3.6.1.4.1.99.1"
    private val key = ByteArray(16) { 0x11 }
    private val aid = SeosConstants.getSeosAppletAid()
    private val select = SeosApduFactory.selectAidCommand(aid).toBytes()
    /**
     * This reason is passed to onDeactivated and shows up as the reason field of CLOSED events.
     */
    private val closed = HostApduService.DEACTIVATION_DESELECTED

    /** The service counts transactions in a static field; a failed test must not leave its count to the next one. */
    @After
    fun forgetTransactions() {
        // The field is static, so the receiver is null. The name must match the field in
        // ReaderHceService, or getDeclaredField throws NoSuchFieldException.
        ReaderHceService::class.java.getDeclaredField("transactionCount").apply { isAccessible = true }.setInt(null, 0)
    }

    /** Starts the library on the stand-in applet (with its key unless [withKey] is false). */
    private fun start(transactionsNeeded: Int, backOff: Long, withKey: Boolean = true): MobileKeysImpl {
        // The tracker's client works only in an application that may use the network.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        val applet = se.applet()
        // Without this key the service does not answer select, as the initialisation test checks.
        if (withKey) applet.putKey(oid, Metadata("ext-a", "Front door", null, 0), key)
        val keys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "token")
        // Besides the back-off and transactionsNeeded, NFC gets false, an always-true lambda and
        // 60_000. BLE runs as CENTRAL with an empty map, and the network controller gets 2000 for
        // both values.
        MobileKeysApi.getInstance().initialize(keys, ReaderConnectionController(
            NfcParameters(false, { true }, 60_000, backOff, transactionsNeeded),
            ScanConfiguration(BluetoothMode.CENTRAL, emptyMap()),
            SeosNetworkController(NetworkParameters(2000, 2000), EventBus.getInstance(context)),
        ))
        return keys
    }

    /** The HCE events that reach a listener registered through ListenerReceiver, as "TYPE reason info". */
    private fun listen(): List<String> {
        val events = ArrayList<String>()
        // The callback receives the object passed to registerReceiver, here the returned list. The
        // tests expect reason -1 on every event except CLOSED.
        ListenerReceiver(context, HceConnectionEvent::class.java, object : ListenerReceiver.EventCallback<MutableList<String>> {
            override fun eventReceived(listener: MutableList<String>, event: Any) {
                val e = event as HceConnectionEvent
                listener.add("${e.type} ${e.reason} ${e.info}")
            }
        }).registerReceiver(events)
        return events
    }

    /**
     * The service is created without binding, so the tests call processCommandApdu and
     * onDeactivated directly.
     */
    private fun service(): HceService = Robolectric.buildService(HceService::class.java).create().get()

    /**
     * A null response stays null. Otherwise the bytes are parsed so that status() and data can be
     * checked.
     */
    private fun HceService.send(command: ByteArray): ApduResult? = processCommandApdu(command, null)?.let(::ApduResult)

    /**
     * Runs the main-looper tasks due within ms while moving the Robolectric clock. The back-off
     * and step timings depend on this.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun readerSelectsAuthenticatesAndDeactivatesWithEventsToTheListener() {
        start(1, 0)
        val events = listen()
        val hce = service()
        // The select answer is compared byte for byte with the library's own select result for the
        // same AID.
        assertArrayEquals(ApduUtils.buildSelectResult(aid).toBytes(), hce.processCommandApdu(select, null))
        // An OID the applet does not hold gets REFERENCED_DATA_NOT_FOUND, and the known OID then
        // opens with NO_ERROR.
        assertEquals(StatusWord.REFERENCED_DATA_NOT_FOUND,
            hce.send(SeosApduFactory.openSessionCommand(1, Oid("1.3.6.1.4.1.99.9").encode()).toBytes())!!.status())
        assertEquals(StatusWord.NO_ERROR, hce.send(SeosApduFactory.openSessionCommand(1, Oid(oid).encode()).toBytes())!!.status())
        val challenge = ByteArray(12) { it.toByte() }
        // The expected answer is tag 0x82 holding the first 16 bytes of the HMAC of the 12-byte
        // challenge 00..0B under the key, wrapped in tag 0x7C.
        assertArrayEquals(ApduUtils.tlv(0x7C, ApduUtils.tlv(0x82, StubApplet.hmac(key, challenge).copyOf(16))),
            hce.send(SeosApduFactory.authenticateCommand(challenge).toBytes())!!.data)
        hce.onDeactivated(closed)
        // INFO_NO_KEY comes between OPENED and CLOSED. The only failed step in between is the open
        // with the unknown OID.
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "INFO -1 INFO_NO_KEY", "CLOSED $closed INFO_NO_INFO"), events)
    }

    @Test
    fun beforeInitialisationWithoutKeysOrWithTheScreenOffTheReaderGetsNoAnswer() {
        // Setting MobileKeysApi's mobileKeys field to null by reflection makes the service behave
        // as if initialize() had not been called.
        MobileKeysApi::class.java.getDeclaredField("mobileKeys").apply { isAccessible = true }.set(MobileKeysApi.getInstance(), null)
        val hce = service()
        assertNull(hce.processCommandApdu(select, null))
        start(1, 0, withKey = false)
        // The library is initialised, but the applet holds no key, so select still gets no answer.
        assertNull(hce.processCommandApdu(select, null))
        se.applet().putKey(oid, Metadata("ext-a", "Front door", null, 0), key)
        val power = shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // With the key present, a non-interactive screen alone still blocks the answer. Turning
        // interactivity back on lets select through.
        power.setIsInteractive(false)
        assertNull(hce.processCommandApdu(select, null))
        power.setIsInteractive(true)
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
    }

    @Test
    fun aReaderGetsNoAnswerWhileAnotherHolderHasTheLease() {
        val lease = start(1, 0).lease
        // Another reader (as a BLE peer does) holds the lease but not the secure element.
        val other = Any()
        // Any object can hold the lease. Until that same holder releases it, the service answers
        // select with null.
        lease.tryAcquire(other)
        val hce = service()
        assertNull(hce.processCommandApdu(select, null))
        lease.releaseAfter(other)
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
    }

    @Test
    fun withTwoTransactionsNeededTheSessionClosesAfterTheSecondOrAfterTheStep() {
        start(2, 3000)
        val events = listen()
        val hce = service()
        // Timeline with a 3000 ms back-off: transactions at 0 and 500 ms share one session, which
        // closes at the second deactivation. So far that records one OPENED and one CLOSED.
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
        idle(500)
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED $closed INFO_NO_INFO"), events)
        // At 3400 ms select is still refused. At 3500 ms, 3000 ms after the session closed at 500,
        // it is answered again.
        idle(2900)
        assertNull(hce.processCommandApdu(select, null))
        idle(100)
        // No second transaction: the session closes one step (750 ms) later and the lease is held for the rest.
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
        // The single transaction started at 3500 ms ends in a close at 4250 ms, which is the
        // fourth event.
        idle(750)
        assertEquals(4, events.size)
        assertEquals("CLOSED $closed INFO_NO_INFO", events[3])
        // At 6450 ms there is still no answer. At 6500 ms, 3000 ms after the deactivation at 3500,
        // the back-off (which includes the 750 ms step) is over.
        idle(2200)
        assertNull(hce.processCommandApdu(select, null))
        idle(50)
        assertNotNull(hce.processCommandApdu(select, null))
        hce.onDeactivated(closed)
        // Lets the pending step close run before the test ends.
        idle(750)
    }
}
