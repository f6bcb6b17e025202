/*
 * Runs a BLE reader-opening flow: the phone advertises, accepts a scanned reader as a peer, and
 * turns session callbacks into reader events on EventBus. startScanning must run first, because it
 * builds the scan controller, opening timer and advertiser that later callbacks and stopSession
 * rely on. onDeviceScanned opens an OpeningSession gated by the lease. Transport callbacks then
 * feed its BleSessionReport, and onDataReceived posts the final closed or failed event. Start,
 * clear and stop work is posted to the looper, and a stop requested while the lease is held waits
 * until the session's device disconnects.
 */
package app.codec

import android.content.Context
import android.os.SystemClock

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper

import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * Passes itself as the listener to the scan controller, the advertiser, StateReceiver, the
 * Bluetooth state receiver and callbackHub, so their callbacks all arrive on this one instance.
 */
class PeripheralController(
    private val looper: LooperThread,
    private val advertiserFactory: AdvertiserFactory,
    private val callbackHub: CallbackHub,
    private val configProvider: ConfigProvider,
    private val registrySource: ModeController.RegistrySource
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener, ReaderConnectionListener, PeripheralCallback,
    AdvertisingCallback, SessionCallback, FeedbackListener {
    private val logger = LoggerFactory.getLogger(PeripheralController::class.java)!!
    private lateinit var scanController: ScanController
    private var advertiser: ScanTask? = null
    private lateinit var settings: BleScanConfig
    /**
     * Set in onDeviceScanned and cleared only by clearSessionState; while it is null, most session
     * callbacks do nothing.
     */
    private var currentOpening: OpeningSession? = null
    /**
     * Zero until clearSessionState first runs, then the elapsedRealtime of the latest clear, which
     * onDataReceived hands to the opening timer.
     */
    private var lastEventTime: Long = 0
    private lateinit var openingTimer: OpeningTimer
    private var context: Context? = null
    private var feedback: StateReceiver? = null
    private var receiver: BluetoothStateChangeReceiver? = null
    /**
     * Set when a stop is deferred and cleared only by startScanning.
     */
    private var restartPending = false
    /**
     * Holds callbacks from deferred stop requests, chained in request order and run once the stop
     * completes.
     */
    private var stopCallback: (() -> Unit)? = null
    private var scanConfiguration: ScanConfiguration? = null
    private var connection: Connection? = null
    /**
     * Becomes ADVERTISING on start, SUSPENDED on suspend and IDLE on a completed stop.
     */
    var mode: ReaderMode = ReaderMode.IDLE

    private val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    /**
     * Throws ClassCastException if the MobileKeys instance is not a MobileKeysPrimary.
     */
    private val lease: ExpiringLease
        get() = (mobileKeys as MobileKeysPrimary).lease

    // Only readers that support enhanced tap are taken into account.
    private fun allReadersPreferNfcTap(): Boolean {
        // A missing registry yields false.
        val readers = registrySource.readerRegistry()?.getDevices() ?: return false

        val enhancedTapReaders = readers.filter { it.isEnhancedTapSupported }
        // With no enhanced-tap readers the result is true, so a registry holding only plain
        // readers counts as preferring NFC.
        if (enhancedTapReaders.isEmpty()) return true

        return enhancedTapReaders.all { it.isNfcTapPreferred }
    }

    private fun getNfcParameters(): NfcParameters {
        return MobileKeysApi
            .getInstance()
            .readerConnectionController
            .nfcParameters
    }

    /**
     * True only when the controller's NFC parameters ask for an NFC attempt.
     */
    private fun isNfcAttemptEnabled(): Boolean {
        return getNfcParameters().attemptNfcPredicate().attemptNfc()
    }

    fun startScanning(appContext: Context, configScan: ScanConfiguration) {
        // Setup runs later on the looper thread, not before this call returns.
        looper.post(Runnable {
            context = appContext
            restartPending = false
            scanConfiguration = configScan
            // Only the keys of the lock service code map go into the scan config.
            val lockServiceCodes = MobileKeysApi.getInstance().readerConnectionController.scanConfiguration.lockServiceCodeUuids().entries
                .map { it.key }
            settings = BleScanConfig(lockServiceCodes)
            scanController = ConnectionFactory.createConnection(
                appContext, looper, settings, this
            )
            // Throws if MobileKeys does not implement MobileKeysExtended, because the safe cast
            // returns null and the !! fails.
            this.openingTimer = OpeningTimer(asMobileKeysExtended()!!.eventTracker)
            this.advertiser = advertiserFactory.createAdvertiser(looper, appContext, this, settings)
            this.advertiser!!.start()
            mode = ReaderMode.ADVERTISING

            // The receivers are registered last and are unregistered at the start of every
            // stopSession run.
            feedback = StateReceiver(appContext, this)
            feedback?.register()
            receiver = BluetoothStateChangeReceiver(this, appContext)
            receiver?.register()
        })
    }

    override fun onDiscoveryFinished() {}
    override fun onScanResumed() {}
    override fun onScanPaused() {}

    override fun onDeviceScanned(device: ScannedPeer): DeviceConnection? {
        // Returning null declines the peer when the lease cannot be acquired for it.
        if (!lease.tryAcquire(device)) return null

        // Known readers come from the registry by address; an unknown one gets a BleScanReader
        // built with the default record from settings.
        val reader = registrySource.readerRegistry()?.findByAddress(device.address())
            ?: BleScanReader(device.address(), device.name, settings.createDefaultRecord())
        val action = OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY_ENHANCED)
        val sessionReport = BleSessionReport(action)
        // Replaces any earlier session. The connected event is posted before callbackHub.connect,
        // and the returned connection is kept for the companion accessors.
        this.currentOpening = OpeningSession(device, action, sessionReport)
        openingTimer.prepare()

        this.onReaderConnectionOpened(action.reader(), action.openingType())
        return callbackHub.connect(settings, this, looper, configProvider).also { connection = it }
    }

    override fun onSessionEnded() {}
    override fun onConnectionAttempt() {}
    override fun onAdvertisementReceived() {}
    override fun onSessionStateChanged(state: SessionState) {
        currentOpening?.let {
            // CLOSED closes the report and is not logged as an event.
            if (state == SessionState.CLOSED) {
                it.report.onClose()
                return
            }
            
            val str = state.name
            // Puts the enum name in sentence case with the default locale, so a name such as
            // READY_TO_OPEN becomes "Ready to open".
            val pretty = str.first().uppercaseChar() + str.drop(1).lowercase(Locale.getDefault()).replace('_', ' ')

            // The formatted name is appended to the prefix returned by this call before it is
            // logged.
            val formatted = oooomm.bДД0414ДД04140414("", '\u000b', '\u0003') + pretty
            it.report.logEvent(formatted)
        }
    }

    override fun onDeviceStateChanged(peer: ScannedPeer?, state: SessionState) {
        DeviceAddresses.addressOf(peer)
        
        currentOpening?.let { value ->
            value.report.onDisconnect(state)
            if (peer === value.device) {
                lease.releaseAfter(peer)
                if (restartPending) {
                    // Re-runs the deferred stop, which completes only if the lease is no longer
                    // held by this device.
                    stopSession()
                }
            }
        }
    }

    override fun onDataReceived(result: ByteArray) {
        val value = currentOpening ?: return
        val eot = EndOfTransmission(result)
        value.report.onEotReceived(eot)
        // SUCCESS posts a closed event carrying status, detail and opening type; any other status
        // posts a failed event with that status.
        if (eot.status() == OpeningStatus.SUCCESS) {
            this.onReaderConnectionClosed(value.action.reader(), OpeningResult(eot.status(), eot.detail(), value.action.openingType()))
        } else {
            this.onReaderConnectionFailed(value.action.reader(), value.action.openingType(), eot.status())
        }
        this.openingTimer.handleReport(value.report, lastEventTime)
    }

    override fun onFragmentReceived(data: ByteArray) {
        currentOpening?.report?.fragmentReceived(data)
    }

    override fun onFragmentSent(data: ByteArray) {
        currentOpening?.report?.sendingFragment(data)
    }

    override fun onTimeout(timeoutType: TimeoutKind, elapsedMillis: Long) {
        // Stops advertising and posts TIMED_OUT; with no session, the reader and type are posted
        // as null.
        advertiser?.setRunning(false)
        currentOpening?.report?.onTimeout(timeoutType)
        this.onReaderConnectionFailed(currentOpening?.action?.reader(), currentOpening?.action?.openingType(), OpeningStatus.TIMED_OUT)
    }

    override fun onReaderConnectionOpened(reader: Reader, type: OpeningType) {
        EventBus.getInstance(context).post(ReaderEventFactory.connected(reader, type))
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        EventBus.getInstance(context).post(ReaderEventFactory.closed(reader, result))
    }

    override fun onReaderConnectionFailed(reader: Reader?, type: OpeningType?, status: OpeningStatus) {
        EventBus.getInstance(context).post(ReaderEventFactory.failed(reader, type, status))
    }

    fun clearSessionState() {
        looper.post(Runnable {
            // scanController is lateinit, so a clear requested before startScanning throws on the
            // looper thread.
            val scanner = scanController
            currentOpening = null
            connection = null
            // Records when the session was cleared, before scanning resumes.
            lastEventTime = SystemClock.elapsedRealtime()
            scanner.resume()
        })
    }

    fun stopSession(callback: (() -> Unit)? = null) {
        looper.post(Runnable {
            // Receivers are unregistered even when the stop itself is deferred.
            feedback?.unregister()
            receiver?.unRegister()

            // While the session is held, stopping is deferred until the device disconnects.
            val opening = currentOpening
            if (opening != null && lease.isHeldBy(opening.device)) {
                // The first deferred request stores its callback and later ones chain theirs after
                // it, so stop(A) followed by stop(B) eventually runs A and then B.
                if (!restartPending) {
                    restartPending = true
                    stopCallback = callback
                } else if (callback != null) {
                    val earlier = stopCallback
                    stopCallback = { earlier?.invoke(); callback() }
                }
                return@Runnable
            }

            // Absent if startScanning never ran.
            if (::scanController.isInitialized) {
                scanController.stop()
            }

            advertiser?.let {
                it.stop()
                advertiser = null
            }

            this.context = null
            mode = ReaderMode.IDLE
            // Deferred callbacks run before this call's own callback.
            val pendingCallback = stopCallback
            if (pendingCallback != null) {
                stopCallback = null
                pendingCallback.invoke()
            }
            callback?.invoke()
        })
    }

    override fun onAdvertisingStopped() {}
    override fun onBondingChanged() {}
    override fun onSecureChannelEstablished() {}

    override fun onAppResumed() {
        val config = scanConfiguration
        // A resume stops BLE only in DUAL mode with NFC HCE on and an NFC attempt allowed, and
        // then only if all enhanced-tap readers prefer NFC tap.
        if (config?.bluetoothMode() == BluetoothMode.DUAL &&
            NfcSupportHelper.isNfcHceEnabled(context) && isNfcAttemptEnabled()
        ) {
            if (allReadersPreferNfcTap()) {
                stopSession()
            }
        }
    }

    override fun onAppPaused() {}
    override fun onBluetoothEnabled() {
        // DUAL mode stops the session, PERIPHERAL mode suspends it, and other modes ignore the
        // event.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            stopSession()
            return
        }
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            suspend()
        }
    }

    override fun onBluetoothDisabled() {}

    /**
     * Ties the scanned device to its trigger action and to the report that collects its events.
     */
    private data class OpeningSession(
        val device: Device,
        val action: OpeningTriggerAction,
        val report: BleSessionReport
    )

    private fun asMobileKeysExtended(): MobileKeysExtended? = mobileKeys as? MobileKeysExtended

    /**
     * Unlike start, clear and stop, this runs on the caller's thread rather than on the looper.
     */
    fun suspend() {
        mode = ReaderMode.SUSPENDED
        this.advertiser?.restart()
        if (::scanController.isInitialized) {
            this.scanController.pause()
        }
    }

    override fun onScanError(code: Int) {}

    fun isSessionActive(): Boolean {
        // False until startScanning has created the scan controller.
        return if (::scanController.isInitialized) scanController.isActive() else false
    }

    companion object {
        /**
         * Static accessors let callers read or replace the stored connection from outside.
         */
        @JvmStatic
        fun getConnection(c: PeripheralController): Connection? = c.connection

        @JvmStatic
        fun setConnection(c: PeripheralController, value: Connection?) {
            c.connection = value
        }
    }
}
