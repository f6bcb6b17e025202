/*
 * Robolectric tests of the analytics path. An HttpServer on loopback serves an event list,
 * RemoteEventFilter fetches that list, and MixpanelTracker sends only the events the filter passes
 * into the Mixpanel queue. The tests check super properties, event order and timing, and that the
 * filter stores the list it received. They also check that a failed fetch, an unreachable server
 * or a missing URL lets every event through. The preferences file is shared by every filter built
 * within a test, and each test's server is stopped afterwards.
 */
package app.codec

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.mixpanel.android.mpmetrics.QueuedEvents
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Shared by all filters in a test, which lets a later filter built without a URL reuse the
     * list an earlier one stored.
     */
    private val prefs = context.getSharedPreferences("filter-test", Context.MODE_PRIVATE)
    /**
     * Runs submitted work on the calling thread, so the fetch happens while the filter is being
     * built.
     */
    private val direct = Executor { it.run() }
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // Null when the test never started a server; 0 means stop without a grace period.
        server?.stop(0)
    }

    /** A stand-in statistics server that answers every request with the given status and body. */
    private fun serve(status: Int, body: String): String {
        // Port 0 lets the system pick a free port on loopback.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // The exact body length is sent, so the client reads the whole body.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        // The "/" context answers any path, including /filter.
        return "http://127.0.0.1:${http.address.port}/filter"
    }

    private fun filter(url: String?): RemoteEventFilter {
        val filter = RemoteEventFilter(context, "product", prefs, ServerClient(), url, direct)
        // Runs what the filter posted to the main looper, so the fetched list is in place before
        // the filter is used.
        shadowOf(Looper.getMainLooper()).idle()
        return filter
    }

    @Test
    fun trackerRegistersSuperPropertiesAndTracksFilteredEvents() {
        // The client works only in an application that may use the network.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        val settings = DevicePreferences(context)
        val remote = filter(serve(200, """{"events":["error","packet"]}"""))
        // Uses the served filter, so only "error" and "packet" events reach the queue.
        val tracker = MixpanelTracker(context, settings, settings, "api-token-1", EventParameters(5), listOf(remote))
        val token = StringDecoder.decodeTriple("", '\u009c', '\u000f', 3.toChar()) // the tracker's client token
        // Mixpanel's getInstance returns the instance kept for that token, which is the one the
        // tracker writes to.
        val mixpanel = MixpanelAPI.getInstance(context, token)
        assertTrue(mixpanel.superProperties.toString().contains("api-token-1"))

        // Starts timing ERROR events, so the error tracked next carries $duration.
        tracker.onMode(Event.Type.ERROR)
        tracker.track(ErrorCountEvent())
        // A list event is not in the served list, so the filter drops it.
        tracker.track(ListEvent(listOf("dropped by the filter")))
        tracker.onMessage("first message", 3)
        tracker.onMessage("first message", 3) // same value: no second packet
        tracker.onMessage("second message", 4)
        assertTrue(mixpanel.superProperties.toString().contains("second message"))

        var queued = emptyList<org.json.JSONObject>()
        // Polls for up to 100 × 50 ms = 5 s, because Mixpanel writes its queue on a background
        // thread.
        for (i in 0 until 100) {
            // Names starting with "$" are Mixpanel's automatic events and are left out.
            queued = QueuedEvents.of(context, token).filter { !it.getString("event").startsWith("$") }
            if (queued.size >= 3) break
            Thread.sleep(50)
        }
        // One error, then one packet for each distinct onMessage value; the repeated value adds
        // none.
        assertEquals(listOf("error", "packet", "packet"), queued.map { it.getString("event") })
        val error = queued[0].getJSONObject("properties")
        assertTrue(error.has("\$duration")) // timed by onMode
        assertTrue(error.toString().contains("api-token-1")) // a super property registered by onStart
        assertTrue(queued[2].getJSONObject("properties").toString().contains("second message")) // ... and by onMessage
    }

    @Test
    fun serverFilterPassesOnlyItsEventsAndIsStored() {
        val remote = filter(serve(200, """{"events":["list"]}"""))
        val list = ListEvent(listOf("a"))
        assertSame(list, remote.accept(list))
        assertNull(remote.accept(ErrorCountEvent()))
        // process keeps only the accepted events, in their input order.
        assertEquals(listOf(list), remote.process(listOf(StatusEvent(1), list, CodeEvent(2))).toList())
        assertNull(filter(null).accept(ErrorCountEvent())) // a later start without the server keeps the stored filter
    }

    @Test
    fun failedOrMissingServerKeepsEveryKnownEvent() {
        // Covers an HTTP 500, a refused connection on port 1 and no URL at all.
        for (remote in listOf(filter(serve(500, "broken")), filter("http://127.0.0.1:1/closed"), filter(null))) {
            val events = listOf(StatusEvent(1), ErrorCountEvent(), CodeEvent(2), ListEvent(listOf("b")))
            // All four event kinds pass unchanged and in order.
            assertEquals(events, remote.process(events).toList())
        }
    }
}
