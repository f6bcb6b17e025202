/*
 * Answers NFC reader APDUs by routing them into a ReaderSession, guarded by an ExpiringLease so
 * one holder serves a transaction at a time. The first APDU of a transaction takes the lease,
 * increments the shared transaction count and opens a session, and every answered APDU re-arms an
 * inactivity timeout. On deactivation or timeout the lease is released, with back-off once the
 * required transaction count is reached, and the session closes. A sequence that stops short of
 * that count is reset after a short step, which posts a closed event and may hold the lease for
 * the rest of the back-off.
 */
package app.codec

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.KITKAT)
open class ReaderHceService : HostApduService(), ServerCallbacks {
    private val logger = LoggerFactory.getLogger(ReaderHceService::class.java)
    /**
     * Per-instance handler for the inactivity timeout, separate from the shared handlerLazy that
     * carries the delayed reset.
     */
    private val handler = Handler()
    private lateinit var readerSession: ReaderSession
    /**
     * Starts at -1 and keeps the last deactivation reason across transactions.
     */
    private var deactivateReason = -1

    override val eventBus: EventBus
        get() = EventBus.getInstance(this)

    override fun getLogger(): Logger {
        return logger
    }

    // Accessors

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    open val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private val shouldAttemptNfcWithScreenOff: Boolean
        get() = nfcParameters.attemptNfcWithScreenOff()

    private val isNfcPredicateEnabled: Boolean
        get() = nfcParameters.attemptNfcPredicate().attemptNfc()

    private val lease: ExpiringLease
        get() = (mobileKeys as MobileKeysPrimary).lease

    private val timeoutMillis: Long
        get() {
            val linger = nfcParameters.timeout()
            // A non-positive timeout disables the inactivity timeout in effect, e.g. 0 becomes
            // Integer.MAX_VALUE milliseconds.
            return if (linger > 0) linger.toLong() else Integer.MAX_VALUE.toLong()
        }

    private val transactionBackOff: Long
        get() = nfcParameters.transactionBackOff()

    /**
     * With 2 transactions required, the first releases the lease with 0 back-off and the second
     * with transactionBackOff.
     */
    private val remainingBackOff: Long
        get() = if (transactionCount < requiredTransactionCount) 0 else transactionBackOff

    private val requiredTransactionCount: Int
        get() = nfcParameters.numberOfNfcTransactionsNeeded()

    private val openingTimer: OpeningTimer
        get() = OpeningTimer((mobileKeys as MobileKeysExtended).eventTracker)

    override val openedEvent: Any?
        get() {
            // Only the first transaction after a reset yields an opened event.
            if (transactionCount == 1) {
                return ConnectionEventFactory.createOpenedEvent()
            }
            return null
        }

    override val closedEvent: Any?
        get() {
            // Only the transaction that reaches the required count yields a closed event.
            if (transactionCount == requiredTransactionCount) {
                return ConnectionEventFactory.createClosedEvent(
                        deactivateReason)
            }
            return null
        }

    open fun shouldProcessApdu(): Boolean {
        return this.hasPersonalizedKeys()
                && isNfcPredicateEnabled
                && (Flags.isNfcAllowed(applicationContext)
                || shouldAttemptNfcWithScreenOff)
    }

    private fun hasPersonalizedKeys(): Boolean {
        // Any exception from the endpoint info or key listing counts as not personalized.
        return try {
            val endpoint = mobileKeys.endpointInfo
            endpoint.isPersonalized && mobileKeys.listMobileKeys().isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray? {
        // Returning null leaves the APDU unanswered; a current lease holder skips the
        // shouldProcessApdu checks.
        if (!MobileKeysApi.getInstance().isInitialized
                || !lease.isHeldBy(this) && !shouldProcessApdu()) {
            return null
        }
    
        if (!lease.isHeldBy(this)) {
            if (!lease.tryAcquire(this)) {
                return null
            }
            transactionCount += 1
    
            // Cancels a pending resetAfterTransaction, so a transaction started within the step
            // keeps counting toward the required number.
            handlerLazy.value.removeCallbacksAndMessages(null)
            readerSession = createReaderSession()
        }
    
        // Drops the previous timeout so the session closes only after timeoutMillis without
        // further APDUs.
        handler.removeCallbacksAndMessages(null)
        val response = readerSession.process(
            ApduCommand.parse(apdu)
        ).toBytes()
    
        handler.postDelayed(
            DelayedRunnable { closeSessionIfExpired() }, timeoutMillis
        )
    
        return response
    }

    // De-activation

    override fun onDeactivated(reason: Int) {
        // Stored before closing so the closed event carries this reason.
        deactivateReason = reason
        closeSessionIfExpired()
    }

    private fun closeSessionIfExpired() {
        // Acts only when releaseAfter returns true for this holder.
        if (lease.releaseAfter(this, remainingBackOff)) {
            handler.removeCallbacksAndMessages(null)
            readerSession.close()
            // Reaching the required count ends the sequence at once; otherwise the reset runs
            // BACK_OFF_STEP ms later unless a new transaction cancels it.
            if (transactionCount == requiredTransactionCount) {
                transactionCount = 0
            } else {
                handlerLazy.value.postDelayed(
                    DelayedRunnable { resetAfterTransaction() },
                    BACK_OFF_STEP
                )
            }
        }
    }

    private fun resetAfterTransaction() {
        // Reached only for a sequence that stopped short of the required count, so the timer and
        // closed event are finished here instead.
        openingTimer.complete()
        eventBus.post(
            ConnectionEventFactory.createClosedEvent(
                deactivateReason
            )
        )

        transactionCount = 0

        // Holds the lease again for the rest of the back-off period
        if (transactionBackOff > BACK_OFF_STEP) {
            if (lease.tryAcquire(this)) {
                val remaining = transactionBackOff - BACK_OFF_STEP
                lease.releaseAfter(this, remaining)
            }
        }
    }

    override fun getReaderName(): String {
        return StringDecoder.decodeShort("", '\u0081', '\u0002')
    }

    override fun handleStatus(word: StatusWord): Any? {
        val type = ReaderConnectionInfoType.fromStatusWord(word)
        return ConnectionEventFactory.createInfoEvent(type)
    }

    override fun handleResponse(response: OpeningTimer) {
        // Earlier transactions of a sequence leave the opening timer running.
        if (transactionCount == requiredTransactionCount) {
            response.complete()
        }
    }

    open fun createReaderSession(): ReaderSession {
        return ReaderRunner.createSession(mobileKeys, this)
    }

    companion object {
        private const val BACK_OFF_STEP = 750L
        /**
         * Companion state is shared by all instances, so the count and pending reset outlive any
         * one service object.
         */
        private var transactionCount: Int = 0
        private val handlerLazy = lazy { Handler() }
    }
}
