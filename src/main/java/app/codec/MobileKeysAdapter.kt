/*
 * Routes raw command APDUs from a CardSession caller to a MobileKeys reader session and returns
 * the response bytes. transceive hands bytes to transmit, which parses the APDU, answers SELECT
 * AID commands itself after selecting the Seos applet, and passes every other command to the
 * session. Failures become status-word replies or OperationException. open, reached through
 * initialize, must run before transmit, because without a session transmit throws with
 * FILE_NOT_FOUND. The session and opened flag belong to each adapter, while the MobileKeys
 * instance is shared with adapters made by loadConfig.
 */
package app.codec

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import java.io.Closeable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Adapts a MobileKeys [ReaderSession] to the [CardSession] interface.
 *
 * Also implements [ConfigProvider]: [loadConfig] hands out a fresh adapter that shares the
 * same [MobileKeys] instance.
 */
class MobileKeysAdapter(
    private val mobileKeys: MobileKeys
) : CardSession, ConfigProvider, Closeable {

    private val logger: Logger = LoggerFactory.getLogger(MobileKeysAdapter::class.java)

    /**
     * Null until open succeeds. closeSession closes it but keeps the reference, so isSessionOpen
     * then reads the closed session's own state.
     */
    private var session: ReaderSession? = null
    /**
     * Set once open succeeds and not cleared anywhere in this class, so later open calls return
     * without opening a new session.
     */
    private var opened = false

    /**
     * True only when a session was opened before and no longer reports itself open, as after
     * closeSession. It is false before the first open.
     */
    override val needsReadback: Boolean
        get() = !isSessionOpen && opened

    override val isSessionOpen: Boolean
        get() = session?.isSessionOpen ?: false

    /**
     * Always 0, because failures reach callers as exceptions or status-word replies instead.
     */
    override fun getErrorCode(): Int = 0

    @Suppress("EmptyFunctionBlock")
    override fun getErrorMessage(): String? = null

    /**
     * For error replies built in transmit, data holds only the status word's bytes.
     */
    class Response(
        val data: ByteArray,
        val status: StatusWord
    )

    @Suppress("TooGenericExceptionCaught")
    @Throws(MobileKeysStatusException::class)
    fun transmit(commandApdu: ByteArray): Response {
        /**
         * The command is logged in hex before the session check, so even rejected commands appear
         * in the log.
         */
        logger.debug(oooomm.bД0414ДДД04140414("", 'O', '\u00aa', '\u0003') + HexUtils.toHex(commandApdu))

        val session = this.session
            ?: throw MobileKeysStatusException(
                message = oooomm.bД0414ДДД04140414("", 'M', '\u00a8', '\u0000'),
                statusWord = StatusWord.FILE_NOT_FOUND
            )

        /**
         * Any RuntimeException from parsing or processing becomes a WRONG_LENGTH reply instead of
         * propagating. Only the missing-session case throws.
         */
        try {
            val command = ApduCommand.parse(commandApdu)
            val result: ApduResult = if (command.isSelectAid) {
                // Invalid SELECT data is answered with FILE_NOT_FOUND; otherwise the Seos applet
                // is selected first and, on success, the reply is built from the requested data.
                val data = command.data
                if (!ApduUtils.isValidData(data)) {
                    logger.warn(HexUtils.toHex(data))
                    // Returned directly, so the result debug log below is skipped for this case.
                    return StatusWord.FILE_NOT_FOUND.toBytes().let { Response(it, StatusWord.FILE_NOT_FOUND) }
                } else {
                    val fullDfName = SeosConstants.getSeosAppletAid()
                    // The Seos applet AID is selected on the session whichever AID the command
                    // asked for.
                    val fullResult = session.process(SeosApduFactory.selectAidCommand(fullDfName))
                    if (fullResult.status() == StatusWord.NO_ERROR) {
                        ApduUtils.buildSelectResult(data)
                    } else {
                        // A failed applet selection is passed back unchanged, so the caller sees
                        // the session's own status word.
                        fullResult
                    }
                }
            } else {
                session.process(command)
            }

            logger.debug(oooomm.bДД0414ДД04140414("", '\u0095', '\u0005') + result.toHexString())
            return Response(result.toBytes(), result.status())
        } catch (e: RuntimeException) {
            logger.debug(HexUtils.toHex(commandApdu))
            return StatusWord.WRONG_LENGTH.toBytes().let {
                Response(it, StatusWord.WRONG_LENGTH)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    @Throws(MobileKeysStatusException::class)
    fun open() {
        // A repeated call does nothing, even if the earlier session has since been closed.
        if (opened) return

        try {
            session = mobileKeys.openReaderSession()
            opened = true
        } catch (e: MobileKeysException) {
            // Both SDK and runtime failures become MobileKeysStatusException with
            // StatusWord.UNKNOWN, keeping the original cause.
            throw MobileKeysStatusException(
                message = oooomm.bД0414ДДД04140414("", '\u00b5', '\u0080', '\u0002'),
                cause = e,
                statusWord = StatusWord.UNKNOWN
            )
        } catch (e: RuntimeException) {
            throw MobileKeysStatusException(
                message = oooomm.bДД0414ДД04140414("", '\u009e', '\u0002'),
                cause = e,
                statusWord = StatusWord.UNKNOWN
            )
        }
    }

    // Closes only this session; the shared mobileKeys instance stays open.
    fun closeSession() {
        session?.close()
        // Readback is scheduled even when no session was ever opened, because the close above is
        // skipped on null.
        mobileKeys.scheduleReadback()
    }

    // Opens the ReaderSession; failures are reported as OperationException.
    override fun initialize(): ByteArray? {
        try {
            open()
            // Null signals success with no data to hand back.
            return null
        } catch (e: MobileKeysStatusException) {
            // Only the message is carried over. The cause and status word are dropped.
            throw OperationException(e.message)
        }
    }

    // Closes only this session, not the shared mobileKeys instance.
    override fun close() {
        closeSession()
    }

    override fun transceive(bytes: ByteArray): ByteArray {
        try {
            // The parsed status is discarded, so callers see it only inside the returned bytes.
            return transmit(bytes).data
        } catch (e: MobileKeysStatusException) {
            throw OperationException(e.message)
        }
    }

    /**
     * Acts on the shared instance and leaves this adapter's session untouched.
     */
    fun requestReadback() {
        mobileKeys.scheduleReadback()
    }

    // Returns a new adapter that shares the same mobileKeys; its ReaderSession
    // is opened when that adapter's initialize() is called.
    override fun loadConfig(): CardSession = MobileKeysAdapter(mobileKeys)
}
