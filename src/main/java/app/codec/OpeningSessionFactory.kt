/*
 * Builds TaskExecutors with fixed task lists that share one EventTracker. createSession gives no
 * callback, so its executor ends with FlagHolder(true), while openSession runs only an endpoint
 * status check over the settings store and passes the callback through.
 */
package app.codec

import android.content.Context

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback

import java.util.Queue

/**
 * Supplies [TaskExecutor]s over fixed task lists.
 */
internal class OpeningSessionFactory(
    private val context: Context,
    private val eventTracker: EventTracker
) : SessionFactory {

    /**
     * Tasks run in list order, so the padding migration is checked before the credential store and
     * preference checks.
     */
    override fun createSession(): TaskExecutor = TaskExecutor(
        listOf(
            SecretPaddingMigration(context),
            CredentialStore(context),
            PreferenceChecker(context)
        ),
        eventTracker
    )

    override fun openSession(
        callback: MobileKeysCallback,
        serverClient: ServerClient,
        sessionConfig: SessionConfig,
        settingsStore: SettingsStore,
        pendingCommands: Queue<QueuedCommand>,
        supportedProperties: List<ApplicationProperty>
    ): TaskExecutor = TaskExecutor(
        listOf(EndpointStatusChecker(settingsStore)),
        eventTracker,
        callback
    )
}
