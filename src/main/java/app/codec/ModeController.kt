/*
 * Runs Bluetooth central and peripheral controllers for whatever mode the scan configuration
 * reports, creating, starting, resuming and stopping them together. Callers use startCurrentMode
 * and then resumeCurrentMode, which also registers this object for mode changes; stopControllers
 * undoes both, and onModeChanged moves between modes. In DUAL mode the peripheral side is switched
 * between scanning and a stopped session by reader-range events, Bluetooth state events, screen
 * on/off and the NFC HCE settings. Both controllers receive the same controllerRef, and each
 * lateinit controller may be touched only after createControllers has built it for the mode.
 */
package app.codec

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class ModeController(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val looper: LooperThread,
    private val mobileKeys: MobileKeys
) : BluetoothStateNotifier.Listener,
    ScanLifecycle,
    ScreenOnOffReceiver.ScreenOnOffListener {
    /**
     * Lateinit, so any call before createControllers has built the matching side throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peripheralController: PeripheralController
    private lateinit var centralController: CentralController

    /**
     * Only set when DUAL mode is started; stopControllers unregisters it.
     */
    private var screenReceiver: ScreenOnOffReceiver? = null

    /** Gives the peripheral side the readers the central side has found. */
    interface RegistrySource {
        fun readerRegistry(): ReaderRegistry?
    }

    // Mutable holder shared by the peripheral and central controllers.
    data class ControllerRef(var value: ReaderRegistry? = null) : RegistrySource {
        override fun readerRegistry(): ReaderRegistry? = value
    }

    /**
     * One instance handed to every controller built here, so a registry stored in value by one
     * side is seen by the other.
     */
    val controllerRef = ControllerRef()

    /**
     * Read afresh on each access, so after a mode change every handler sees the new mode.
     */
    private val bluetoothMode: BluetoothMode
        get() = scanConfiguration.bluetoothMode()

    fun getNfcParameters(): NfcParameters {
        return MobileKeysApi.getInstance().readerConnectionController.nfcParameters
    }

    private fun attemptNfcWithScreenOff() = getNfcParameters().attemptNfcWithScreenOff()

    private fun isNfcAttemptEnabled() =
        getNfcParameters().attemptNfcPredicate().attemptNfc()

    /**
     * Each call builds a new controller with its own CallbackHub and MobileKeysAdapter but the
     * shared controllerRef.
     */
    fun createPeripheralController(
        looper: LooperThread,
        keys: MobileKeys
    ): PeripheralController =
        PeripheralController(
            looper,
            AdvertiserFactory(),
            CallbackHub(false),
            MobileKeysAdapter(keys),
            controllerRef
        )

    fun createCentralController(
        looper: LooperThread,
        keys: MobileKeys
    ): CentralController =
        CentralController(
            looper,
            this,
            ReaderFilterCreator(),
            CentralCallbacks(),
            CallbackHub(false),
            MobileKeysAdapter(keys),
            controllerRef
        )

    fun startCurrentMode() {
        val mode = bluetoothMode
        createControllers(mode)
        startControllers(bluetoothMode)
    }

    fun createControllers(mode: BluetoothMode) {
        if (mode.central) {
            centralController = createCentralController(looper, mobileKeys)
        }
        if (mode.peripheral) {
            peripheralController = createPeripheralController(looper, mobileKeys)
        }
    }

    /**
     * PERIPHERAL scans at once, while DUAL only registers the screen receiver and leaves
     * peripheral scanning to the screen and reader callbacks below.
     */
    fun startControllers(mode: BluetoothMode) {
        if (mode.central) {
            centralController.startScanning(context, scanConfiguration)
        }

        if (!mode.peripheral) {
            return
        }

        when (mode) {
            BluetoothMode.PERIPHERAL -> {
                peripheralController.startScanning(context, scanConfiguration)
            }

            BluetoothMode.DUAL -> {
                screenReceiver = ScreenOnOffReceiver(this, context).apply {
                    register()
                }
            }

            else -> {
                // NOP
            }
        }
    }


    fun resumeCurrentMode() {
        val mode = bluetoothMode
        resumeControllers(mode, true)
    }

    /**
     * With listen false the existing mode-change listener stays as it is. Without a central side
     * the peripheral session state is cleared instead of a controller being started.
     */
    fun resumeControllers(
        mode: BluetoothMode = bluetoothMode,
        listen: Boolean = true
    ) {
        if (listen) {
            scanConfiguration.setModeChangeListener(this)
        }

        if (mode.central) {
            centralController.start()
        } else {
            peripheralController.clearSessionState()
        }
    }

    fun stopControllers(
        mode: BluetoothMode = bluetoothMode,
        unListen: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        screenReceiver?.unRegister()

        if (unListen) {
            scanConfiguration.clearModeChangeListener()
        }

        // One permit per active side, so DUAL gives 2 and PERIPHERAL gives 1. Each side takes its
        // permit before stopSession and returns it from the stop callback, so acquire(needed)
        // below can only pass once every stop has completed. In DUAL: 2 permits become 0 after
        // both acquires, then 2 again after both callbacks.
        val needed = (listOf(mode.peripheral, mode.central).count { it })
        val semaphore = Semaphore(needed)

        if (mode.peripheral) {
            semaphore.acquire()
            peripheralController.stopSession {
                semaphore.release()
            }
        }
        if (mode.central) {
            semaphore.acquire()
            centralController.stopSession {
                semaphore.release()
            }
        }

        if (null == callback) {
            return
        }

        // The wait runs off the calling thread, so stopControllers returns without blocking. The
        // user callback is then posted back to the looper.
        AsyncExecutor.execute {
            // wait until every stopped controller has released its permit
            semaphore.acquire(needed)
            // enter callback on the looper thread
            looper.post({ callback() })
        }
    }

    /*
     * ScanLifecycle (readers in range).
     */

    // Nothing to do here
    override fun onFirstReader() {
    }

    override fun onNoReaders() {
    }

    /**
     * Only acts in DUAL mode with no active peripheral session. If NFC HCE is off, or the NFC
     * predicate declines and Flags reports NFC restricted, the peripheral goes back to scanning.
     */
    override fun onConnectableReaders() {
        if (bluetoothMode != BluetoothMode.DUAL) {
            return
        }
        if (peripheralController.isSessionActive()) {
            return
        }

        val nfcEnabled = NfcSupportHelper.isNfcHceEnabled(context)
        if (!nfcEnabled ||
            (nfcEnabled && (!isNfcAttemptEnabled() && Flags.isNfcRestricted(context)))
        ) {
            // NFC attempts are disabled or user does not
            // have NFC, switch the
            // peripheral back to scanning
            peripheralController.startScanning(context, scanConfiguration)
            peripheralController.clearSessionState()
        }
    }

    /**
     * Stops the session without a completion callback.
     */
    override fun onNoConnectableReaders() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralController.stopSession()
        }
    }

    /*
     * BluetoothStateNotifier.
     */
    override fun onEvent() {
        // The central side is restarted. The peripheral session is stopped in DUAL mode and
        // suspended in peripheral-only mode.
        if (bluetoothMode.central) {
            centralController.start()
        }
        if (bluetoothMode.peripheral) {
            if (bluetoothMode == BluetoothMode.DUAL) {
                peripheralController.stopSession()
            } else {
                peripheralController.suspend()
            }
        }
    }

    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode == newMode) return

        // The CENTRAL to DUAL case passes PERIPHERAL rather than DUAL, so startControllers scans
        // immediately instead of registering the screen receiver. Resuming with listen false keeps
        // this listener registered. The DUAL to CENTRAL case leaves the listener registered, and
        // stopControllers still unregisters the screen receiver.
        when {
            (oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL) -> {
                // Add the peripheral controller; it is started on the looper
                // thread when NFC is off and the central controller is scanning.
                createControllers(BluetoothMode.PERIPHERAL)
                looper.post({
                    val nfcEnabled = NfcSupportHelper.isNfcHceEnabled(context)
                    if (!nfcEnabled) {
                        if (centralController.isScanning()) {
                            startControllers(BluetoothMode.PERIPHERAL)
                            resumeControllers(BluetoothMode.PERIPHERAL, false)
                        }
                    }
                })
            }

            (oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL) -> {
                // Only the peripheral side is dropped.
                stopControllers(BluetoothMode.PERIPHERAL, false)
            }

            // Any other change rebuilds the controllers for the current mode.
            else -> {
                // Clears the listener; resumeCurrentMode registers it again. The start must come
                // before the resume because resuming calls into controllers that startCurrentMode
                // creates.
                stopControllers(oldMode)
                startCurrentMode()
                resumeCurrentMode()
            }
        }
    }

    /*
     * Screen on/off callback.
     */
    override fun onScreenOff() {
        // Only acts in DUAL mode while no peripheral session is active.
        if (bluetoothMode != BluetoothMode.DUAL ||
            (peripheralController.isSessionActive())
        ) {
            return
        }

        if (NfcSupportHelper.isNfcHceEnabled(context) &&
            isNfcAttemptEnabled() && !attemptNfcWithScreenOff()
        ) {
            // Device is NFC capable and NFC should be disabled while the screen
            // is off. Resume peripheral scanning.
            peripheralController.startScanning(context, scanConfiguration)
            peripheralController.clearSessionState()
        }
    }

    /**
     * Only acts in DUAL mode while a peripheral session is active; the existing comment below
     * gives the NFC condition.
     */
    override fun onScreenOn() {
        if (bluetoothMode != BluetoothMode.DUAL ||
            (!peripheralController.isSessionActive())
        ) {
            return
        }

        if (NfcSupportHelper.isNfcHceEnabled(context) && isNfcAttemptEnabled()) {
            // Device is NFC capable and NFC should be enabled while the screen
            // is on. stop current session.
            peripheralController.stopSession()
        }
    }
}
