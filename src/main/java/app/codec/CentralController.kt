package app.codec

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.LoggerFactory

/**
 * The central side: scans for readers and keeps them in a reader registry ([ReaderRegistry]) that it
 * shares through [ref]. The registry's lifecycle calls go to [callbacks] and to the scanner. With a
 * [configProvider], a reader whose averaged signal reaches the threshold is opened as GATT client while the lease
 * is free; its outcome is posted on the [EventBus] as the peripheral side posts it.
 */
class CentralController(
    private val looper: LooperThread,
    private val callbacks: ScanLifecycle,
    private val filterCreator: ReaderFilterCreator,
    private val deviceCallbacks: CentralCallbacks,
    private val callbackHub: CallbackHub,
    private val configProvider: ConfigProvider?,
    private val ref: ModeController.ControllerRef
) : ScanResultListener, BluetoothStateChangeReceiver.BluetoothStateChangedListener {
    private var scanner: ScanController? = null
    private var registry: ReaderRegistry? = null
    private var receiver: BluetoothStateChangeReceiver? = null
    private var context: Context? = null
    private var connector: BleGattConnector? = null
    private var gattServices: Map<Int, UuidPair> = emptyMap()
    private var settings = BleScanConfig(emptyList())
    private var opening: Reader? = null

    /** Creates the registry and the scanner and starts scanning, on the looper thread. */
    fun startScanning(context: Context, configuration: ScanConfiguration) {
        looper.post {
            val cache = ReaderCache(deviceCallbacks, callbacks)
            val factory = ReaderRegistry(
                configuration, looper, EventBus.getInstance(context), cache, filterCreator
            )
            val newScanner = createScanner(context, configuration)
            cache.addLifecycle(newScanner)
            registry = factory
            ref.value = factory
            scanner = newScanner
            receiver = BluetoothStateChangeReceiver(this, context).apply { register() }
            this.context = context
            gattServices = configuration.lockServiceCodeUuids()
            settings = BleScanConfig(gattServices.keys.toList())
            if (configProvider != null) {
                connector = BleGattConnector(context, looper, gattServices, policy, settings,
                    PlatformMatcher().matchPlatform())
            }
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
        registry?.addOrUpdate(packet)?.let { open(it) }
    }

    private val type: OpeningType get() = settings.getSupportedOpeningTypes().first()
    private val lease: ExpiringLease
        get() = (MobileKeysApi.getInstance().mobileKeys as MobileKeysPrimary).lease

    private fun open(reader: Reader) {
        val gattConnector = connector ?: return
        if (opening != null || reader.rssi() < settings.getRssiThreshold()) return
        val code = gattServices.entries.firstOrNull { it.value.serviceUuid == reader.getSource().serviceUuid }?.key
        val device = scanner?.getBluetoothAdapter()?.getRemoteDevice(reader.address())
        if (code == null || device == null || !lease.tryAcquire(reader)) return
        opening = reader
        if (gattConnector.open(device, code)) {
            EventBus.getInstance(context).post(ReaderEventFactory.connected(reader, type))
        } else {
            opening = null
            lease.releaseAfter(reader)
        }
    }

    /** Opens readers over [DeviceConnection]; the connector ends the exchange, so the session's calls are not needed. */
    private val policy = object : ConnectionPolicy, SessionCallback {
        override fun createProtocol(device: BluetoothDevice): ProtocolHandler? =
            callbackHub.connect(settings, this, looper, configProvider!!)

        override fun openingType(): OpeningType = type

        override fun onResult(device: BluetoothDevice, result: OpeningResult) {
            val reader = opening ?: return
            opening = null
            lease.releaseAfter(reader)
            EventBus.getInstance(context).post(
                if (result.openingStatus == OpeningStatus.SUCCESS) ReaderEventFactory.closed(reader, result)
                else ReaderEventFactory.failed(reader, result.openingType, result.openingStatus)
            )
        }

        override fun onSessionEnded() {}
        override fun onConnectionAttempt() {}
        override fun onAdvertisementReceived() {}
        override fun onSessionStateChanged(state: SessionState) {}
        override fun onDeviceStateChanged(peer: ScannedPeer?, state: SessionState) {}
        override fun onDataReceived(result: ByteArray) {}
        override fun onFragmentReceived(data: ByteArray) {}
        override fun onFragmentSent(data: ByteArray) {}
        override fun onTimeout(timeoutType: TimeoutKind, elapsedMillis: Long) {}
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
