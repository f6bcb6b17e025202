/*
 * Checks the network reader path against a local TCP reader and plain server sockets. start()
 * grants the app INTERNET, puts one key in a StubSecureElement applet, initializes MobileKeysApi
 * with only a SeosNetworkController, and registers a receiver that records each
 * NetworkConnectionEvent as "TYPE reader" in events. Tests that use the returned controller call
 * start() first. Opening through the controller ends in a ClassNotFoundException, so these tests
 * check the connection, the posted events and the exception causes rather than a full exchange.
 */
package app.codec

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.util.SeosConstants
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.applet.StubSecureElement
import stubs.networkreader.NetworkReader

@RunWith(RobolectricTestRunner::class)
class NetworkReaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both values are 2000. The controller built in start() and the direct SocketSeosResource open
     * in the refusal test both use them.
     */
    private val parameters = NetworkParameters(2000, 2000)
    /**
     * The receiver fills this list and the test thread reads it, so it is wrapped for synchronized
     * access.
     */
    private val events = Collections.synchronizedList(ArrayList<String>())

    /** Starts the library on the stand-in applet and gives back its network reader controller. */
    private fun start(): NetworkReaderController {
        // The tracker's client works only in an application that may use the network.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        val se = StubSecureElement()
        // One key under OID 1.3.6.1.4.1.99.1 with 16 bytes of 0x11. The open-session command in
        // the first test names this same OID.
        se.applet().putKey("1.3.6.1.4.1.99.1", Metadata("ext-a", "Front door", null, 0), ByteArray(16) { 0x11 })
        val keys = MobileKeysImpl(context, SecureElementSessionManager(se.connection()) {}, "token")
        val bus = EventBus.getInstance(context)
        // The NFC and BLE settings are null, so the network controller is the only one configured.
        MobileKeysApi.getInstance().initialize(keys,
            ReaderConnectionController(null, null, SeosNetworkController(parameters, bus)))
        bus.register(EventReceiver { e -> (e as NetworkConnectionEvent).let { events.add("${it.type} ${it.reader}") } },
            NetworkConnectionEvent::class.java)
        return MobileKeysApi.getInstance().readerConnectionController.networkReaderController
    }

    private fun uri(port: Int) = Uri.parse("tcp://127.0.0.1:$port")

    @Test
    fun readerIsReachedAndTheSessionOpensAndClosesUntilTheStreamsHiddenNames() {
        val controller = start()
        val select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes()
        val openSession = SeosApduFactory.openSessionCommand(1, Oid("1.3.6.1.4.1.99.1").encode()).toBytes()
        // The reader is handed the select and open-session command bytes built above, and use
        // closes it when the block ends.
        NetworkReader(500, select, openSession).use { reader ->
            // read() looks the socket's stream up by a hidden class name: the job stops there.
            assertThrows(ClassNotFoundException::class.java) {
                controller.openNetworkReaderSynchronous(uri(reader.port()))
            }
            // The TCP connection reached the reader even though the call threw.
            assertTrue(reader.awaitConnection(1000))
            val name = "127.0.0.1:${reader.port()}"
            assertEquals(listOf("${ReaderConnectionEventType.OPENED} $name", "${ReaderConnectionEventType.CLOSED} $name"),
                events)
            reader.awaitEnd(2000)
            // The job stops at the class lookup, so no command is answered and the reader records
            // no answers.
            assertEquals(0, reader.answers().size)
        }
    }

    @Test
    fun refusedConnectionIsAStreamFailureAndPostsNoEvent() {
        val controller = start()
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening, so a later connect is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Opened directly, the resource reports the refusal as a SeosResourceException whose cause
        // is the ConnectException.
        val e = assertThrows(SeosResourceException::class.java) { SocketSeosResource(parameters, uri(port)).open() }
        assertTrue(e.cause is ConnectException)
        // Through the controller the refusal is caught, then close() stops at the hidden names.
        assertThrows(ClassNotFoundException::class.java) { controller.openNetworkReaderSynchronous(uri(port)) }
        // A refused connection posts neither OPENED nor CLOSED.
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun aUriWithAPathReachesItsHost() {
        val controller = start()
        NetworkReader(500).use { reader ->
            assertThrows(ClassNotFoundException::class.java) {
                // The /door path does not keep the controller from connecting to the host and
                // port.
                controller.openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1:${reader.port()}/door"))
            }
            assertTrue(reader.awaitConnection(1000))
        }
    }

    @Test
    fun readerThatNeverAcceptsTimesOut() {
        // The backlog is 1 and accept() is never called, so queued connects soon stop completing.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { busy ->
            // Fill the backlog until a connection is no longer taken in.
            val waiting = ArrayList<Socket>()
            try {
                // Each attempt waits up to 200 ms. The first SocketTimeoutException ends the loop,
                // and 16 sockets cap it if none times out.
                while (waiting.size < 16) {
                    waiting.add(Socket().apply { connect(InetSocketAddress(busy.inetAddress, busy.localPort), 200) })
                }
            } catch (expected: SocketTimeoutException) {
            }
            val e = assertThrows(SeosResourceException::class.java) {
                // With both parameters at 300, open fails with a timeout as its cause rather than
                // a refusal.
                SocketSeosResource(NetworkParameters(300, 300), uri(busy.localPort)).open()
            }
            assertTrue(e.cause is SocketTimeoutException)
            // The queued sockets are closed here, before use closes the server socket.
            waiting.forEach { it.close() }
        }
    }
}
