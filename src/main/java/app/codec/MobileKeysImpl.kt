package app.codec

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.api.tsm.Environment

/**
 * The library's [MobileKeys]: the keys on the secure element behind [sessionManager], the lease that one reader
 * holds at a time, endpoint setup against the server of the `app.codec.server.url` setting, and the tracker that
 * takes what happens. Creating it runs the start-up migration of older stores.
 */
class MobileKeysImpl(
    context: Context,
    private val sessionManager: SecureElementSessionManager,
    analyticsToken: String,
) : MobileKeys, MobileKeysPrimary, MobileKeysExtended {
    private val appContext: Context = context.applicationContext ?: context
    private val settings = DevicePreferences(appContext)
    private val environment = Environment(System.getProperty(ServerClient.BASE_URL_SETTING, ""))
    private val scheduler = CommandScheduler(Handler(Looper.getMainLooper())::post)
    private val readback = ReadbackNotifier(sessionManager)

    override val lease = ExpiringLease()

    override val eventTracker: EventTracker = MixpanelTracker(
        appContext, settings, settings, analyticsToken, EventParameters(null),
        listOf(RemoteEventFilter(appContext, appContext.packageName)),
    )

    init {
        OpeningSessionFactory(appContext, eventTracker).createSession().execute()
    }

    override fun getEndpointInfo(): EndpointInfo = call { EndpointFetcher(sessionManager, settings, environment).fetch() }

    override fun listMobileKeys(): List<MobileKey> = call { KeyListLoader(sessionManager).listKeys() }

    override fun openReaderSession(): ReaderSession = call { sessionManager.openReaderSession(sessionManager.appletAid, false) }

    override fun scheduleReadback() {
        Thread(readback::refresh).start()
    }

    /** Sets this endpoint up with the server's invitation code; the outcome reaches [callback] on the main thread. */
    fun endpointSetup(invitationCode: String, callback: MobileKeysCallback) {
        val trackerEvents = TrackerEvents { name, properties ->
            eventTracker.track(BaseEvent(Event.Type.SDK, "name" to name, *properties.toList().toTypedArray()))
        }
        scheduler.execute(
            SetupSession(
                PersistentSingleQueue(appContext), environment, ServerClient(), invitationCode, callback,
                KeyStore(sessionManager, settings), trackerEvents, settings,
            )
        )
    }

    private fun <T> call(block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw MobileKeysException(e.message.toString(), MobileKeysApiErrorCode.INTERNAL_ERROR, e, null)
    }
}
