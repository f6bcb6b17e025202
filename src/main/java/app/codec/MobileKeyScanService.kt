/*
 * Runs the Mobile Keys library's BLE scanning inside an Android service, optionally in the
 * foreground. onStartCommand first handles the foreground extras and then claims a started flag
 * shared by all instances. Only the call that flips the flag, and only after the permission,
 * initialization and BLE support checks pass, creates a LooperThread and a ModeController. That
 * controller's current mode is then started and resumed. onDestroy clears the flag and stops the
 * controller, and the looper thread quits only from the stop callback.
 */
package app.codec

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base service that runs BLE scanning for mobile keys. It can run in the foreground
 * with a notification passed on the start intent.
 */
abstract class MobileKeyScanService : Service() {

    companion object {
        /** Extra carrying the foreground [android.app.Notification] on the start intent. */
        @JvmField
        var notificationExtra: String = StringDecoder.decodeTriple("", 'k', ':', '\u0000')

        /** Extra whose presence on the start intent leaves foreground mode. */
        @JvmField
        var stopExtra: String = StringDecoder.decodeChars("", '\u007f', '\u0005')

        /**
         * Lives in the companion, so every service instance and stopBleScanning share one flag.
         */
        private val started = AtomicBoolean(false)

        /** Stops the library's BLE scan service and disables its component. */
        @JvmStatic
        fun stopBleScanning(context: Context) {
            // Only a caller that sees true and resets it proceeds, so repeated calls, or calls
            // before any start, do nothing.
            if (!started.compareAndSet(true, false)) {
                return
            }
            context.stopService(Intent(context, BleScanService::class.java))
            AndroidComponentUtil.toggleComponent(
                context,
                BleScanService::class.java,
                false
            )
        }

        /**
         * Every startForeground uses this id, so a new notification replaces the shown one.
         */
        private const val notificationId: Int = 432

        private val log: Logger = LoggerFactory.getLogger(Companion::class.java)!!
    }

    private var looperThread: LooperThread? = null
    private var scanController: ModeController? = null
    /**
     * Kept so a later start intent with neither extra can restore foreground mode.
     */
    private var foregroundNotification: Notification? = null

    /** The library's current BLE scan configuration. */
    open val scanConfiguration: ScanConfiguration get() = readerConnectionController.scanConfiguration

    /** The library's reader connection controller. */
    open val readerConnectionController: ReaderConnectionController get() = MobileKeysApi.getInstance().readerConnectionController

    /** The library's Mobile Keys API surface. */
    open val mobileKeys: MobileKeys get() = MobileKeysApi.getInstance().mobileKeys

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which START_STICKY restarts can deliver, skips all foreground handling.
        intent?.let { start ->
            val providedNotification: Notification? =
                start.getParcelableExtra(notificationExtra)
            // If an intent carries both extras, the notification wins and the stop extra is
            // ignored.
            if (providedNotification != null) {
                foregroundNotification = providedNotification
                startForeground(notificationId, providedNotification)
            } else if (start.hasExtra(stopExtra)) {
                stopForeground(true)
                foregroundNotification = null
            } else {
                foregroundNotification?.let { stored ->
                    startForeground(notificationId, stored)
                }
            }
        }
        // The flag is claimed before the checks, so a failing check leaves it set until onDestroy
        // clears it.
        val isFirstStart = started.compareAndSet(false, true)

        val context: Context = this
        when {
            !BleSupportHelper.hasBlePermission(context) -> {
                stopSelf()
            }
            !MobileKeysApi.getInstance().isInitialized -> {
                stopSelf()
            }
            !BleSupportHelper.supportsBle(context) -> {
                stopSelf()
            }
            // Reached only when all three checks pass and this is the call that set the flag.
            isFirstStart -> {
                val loop = LooperThread.startThread(StringDecoder.decodeChars("", '\u0004', '\u0000')) as LooperThread
                looperThread = loop
                val controller = createScanController(scanConfiguration, loop)
                controller.startCurrentMode()
                // The mode is started first and then resumed.
                controller.resumeCurrentMode()
                scanController = controller
            }
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared before the controllers finish stopping, so a new start can begin
        // during teardown.
        started.set(false)
        // Quitting the looper is posted only from the stop callback, so the controllers' shutdown
        // can still run on that thread.
        scanController?.stopControllers {
            looperThread?.let { looper ->
                looper.postQuitTask()
            }
        }
    }

    /**
     * Creates the [ModeController] used to drive scanning.
     */
    open fun createScanController(
        configuration: ScanConfiguration,
        looper: LooperThread,
    ): ModeController = ModeController(applicationContext, configuration, looper, mobileKeys)
}
