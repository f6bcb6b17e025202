package app.codec

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import org.slf4j.LoggerFactory

/**
 * The central side: scans for readers and keeps them in a reader registry ([ReaderFilterFactory]) that it
 * shares through [ref]. The registry's lifecycle calls go to [callbacks] and to the scanner.
 */
class CentralController(
    private val looper: LooperThread,
    private val callbacks: ControllerCallbacks,
    private val filterCreator: ScanCallbacks,
    private val deviceCallbacks: CentralCallbacks,
    callbackHub: CallbackHub,
    configProvider: ConfigProvider?,
    private val ref: ModeController.ControllerRef
) : ScanResultListener, BluetoothStateChangeReceiver.BluetoothStateChangedListener {
    private var scanner: ScanController? = null
    private var registry: ReaderFilterFactory? = null
    private var receiver: BluetoothStateChangeReceiver? = null

    /** Creates the registry and the scanner and starts scanning, on the looper thread. */
    fun startScanning(context: Context, configuration: ScanConfiguration) {
        looper.post {
            val cache = ReaderCache(deviceCallbacks, callbacks)
            val factory = ReaderFilterFactory(
                configuration, looper, EventBus.getInstance(context), cache, filterCreator
            )
            val newScanner = createScanner(context, configuration)
            cache.addLifecycle(newScanner)
            registry = factory
            ref.value = factory
            scanner = newScanner
            receiver = BluetoothStateChangeReceiver(this, context).apply { register() }
            newScanner.start()
        }
    }

    private fun createScanner(context: Context, configuration: ScanConfiguration): ScanController = when {
        Build.VERSION.SDK_INT >= 24 -> TimedScanner(context, looper, this, configuration)
        Build.VERSION.SDK_INT >= 21 -> LeScanController(context, looper, this, configuration)
        else -> BleScanner(context, looper, this, configuration)
    }

    /** (Re)starts the scanner. */
    fun start() {
        looper.post { scanner?.start() }
    }

    fun isScanning(): Boolean = scanner?.isScanning() ?: false

    /** Stops scanning, forgets the readers, then calls [callback] on the looper thread. */
    fun stopSession(callback: (() -> Unit)? = null) {
        looper.post {
            receiver?.unRegister()
            receiver = null
            scanner?.stop()
            scanner = null
            registry?.let {
                it.stopScanning()
                it.clear()
                if (ref.value === it) ref.value = null
            }
            registry = null
            // Runs after the scanner's own stop task.
            looper.post { callback?.invoke() }
        }
    }

    override fun onScanResult(packet: PooledPacket) {
        registry?.addOrUpdate(packet)
    }

    private val log = LoggerFactory.getLogger(CentralController::class.java)

    /** Scanning restarts when Bluetooth is turned on again or the scanner is resumed. */
    override fun onScanError(code: Int) {
        log.warn("scan failed: {}", code)
    }

    override fun onBluetoothEnabled() {
        looper.post { scanner?.resume() }
    }

    override fun onBluetoothDisabled() {
        looper.post { scanner?.pause() }
    }
}
