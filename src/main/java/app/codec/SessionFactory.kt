package app.codec

import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

/** Options of an endpoint session run. */
class SessionConfig

/** Hands out the start-up run and the run that precedes an endpoint operation. */
internal interface SessionFactory {
    fun createSession(): TaskExecutor

    fun openSession(
        callback: MobileKeysCallback,
        serverClient: ServerClient,
        sessionConfig: SessionConfig,
        settingsStore: SettingsStore,
        pendingCommands: Queue<QueuedCommand>,
        supportedProperties: List<ApplicationProperty>
    ): TaskExecutor
}
