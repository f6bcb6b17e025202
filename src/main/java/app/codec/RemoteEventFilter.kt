/*
 * Filters statistics events by type name against an allow-list that is loaded from preferences at
 * construction and then refreshed once from a remote server. The request URL is built from a
 * system-property base address plus a device and product path. An asynchronous GET then runs on
 * the executor, and on success it replaces the in-memory filter and saves its event names. accept
 * uses whichever filter is current, so events seen before the response arrives are judged by the
 * stored or default list.
 */
package app.codec

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor
import org.slf4j.LoggerFactory

/**
 * A null baseUrl, which createUrl returns for an unparseable address, skips the remote request;
 * the executor defaults to the shared AsyncTask thread pool.
 */
internal class RemoteEventFilter constructor(context: Context, productName: String, private val preferences: SharedPreferences, private val serverClient: ServerClient, private val baseUrl: String? = createUrl(context.baseUrl(), productName), private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR) : EventFilter {
    // Until a filter has been stored, every known event type passes.
    private var eventFilter = ValidEventFilter(
        preferences.getStringSet(
            StringDecoder.decodeChars("", '\u008f', '\u0005'),
            eventNames()
        )!!
    )

    constructor(context: Context, productName: String) : this(
        context, productName, DevicePreferences.openPrefs(context), DefaultServerClient()
    )

    private fun eventNames(): Set<String> {
        val hashSet = HashSet<String>()
        for (type in Event.Type.values()) {
            hashSet.add(type.eventName)
        }
        return hashSet
    }

    /**
     * Runs after eventFilter has its stored value, so a late or failed response still leaves a
     * usable filter.
     */
    init {
        this.refreshFilter()
    }

    private fun refreshFilter() {
        if (baseUrl == null) {
            return
        }
        val task = RequestTasks.create(serverClient.request(baseUrl, ServerClient.Method.GET), {
            // A failed request keeps the filter already in use.
        }, { response ->
            if (response.isSuccessful) {
                // The response body is parsed as JSON into the filter; its events set is then
                // persisted so that the next construction starts from it.
                eventFilter = Gson().fromJson<ValidEventFilter>(
                    response.body, ValidEventFilter::class.java)
                preferences.edit()
                    .putStringSet(
                        StringDecoder.decodeChars("", '\u008f', '\u0005'),
                        eventFilter.events
                    )
                    .apply()
            }
        })
        execute(task)
    }

    private fun execute(task: AsyncTask<Void, Void, *>) {
        task.executeOnExecutor(executor)
    }

    /**
     * Returns null to drop the event, so any type name missing from the current set never passes.
     */
    override fun accept(event: Event): Event? {
        val eventName = event.type().eventName
        return if (eventFilter.events.contains(eventName)) event else null
    }

    companion object {
        private val logger = LoggerFactory.getLogger(RemoteEventFilter::class.java)
        private val remoteFilterKey = StringDecoder.decodeTriple("", 'F', '\r', '\u0001')
        private val storeKey = StringDecoder.decodeChars("", 'Q', '\u0004')

        private fun userAgent(productName: String): String = buildString {
            append(StringDecoder.decodeTriple("", '\u0010', '\u00e3', '\u0002'))
            append(Build.MANUFACTURER).append('/')
            append(Build.MODEL).append('/')
            append(Build.VERSION.RELEASE)
            append(StringDecoder.decodeChars("", '³', '\u0005'))
            append(productName).append('/')
        }

        private fun createUrl(baseUrl: String, productName: String): String? {
            val userAgent = userAgent(productName)
            // An unusable base URL leaves the remote filter switched off.
            return try {
                val url = URL(baseUrl)
                URI(url.protocol, null, url.host, url.port, url.path + userAgent, null, null).toURL()
                    .toExternalForm()
            } catch (e: MalformedURLException) {
                null
            } catch (e: URISyntaxException) {
                null
            }
        }
    }
}

/** The statistics server's base address: the library's server setting. */
private fun Context.baseUrl(): String = System.getProperty(ServerClient.BASE_URL_SETTING, "")
