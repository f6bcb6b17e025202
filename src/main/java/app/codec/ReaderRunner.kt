package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.session.ReaderSession

/** Runs a reader's session: each command that the reader sends is answered through the applet. */
object ReaderRunner {
    fun createSession(mobileKeys: MobileKeys, callbacks: ServerCallbacks): ReaderSession =
        ApduReaderSession(mobileKeys, callbacks)

    /** Serves the reader behind [resource] until it has no more commands; false when its stream failed. */
    fun runReader(mobileKeys: MobileKeys, callbacks: ServerCallbacks, resource: SeosResource): Boolean {
        var session: ReaderSession? = null
        return try {
            resource.open()
            session = createSession(mobileKeys, callbacks)
            while (true) {
                val command = resource.read() ?: break
                resource.write(session.process(command))
            }
            true
        } catch (e: SeosResourceException) {
            callbacks.getLogger().warn("reader stream failed", e)
            false
        } finally {
            session?.close()
            try {
                resource.close()
            } catch (e: SeosResourceException) {
                callbacks.getLogger().debug("reader stream not closed", e)
            }
        }
    }
}
