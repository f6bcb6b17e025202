/*
 * Runs an Android GATT server that serves one connected central at a time and passes its traffic
 * to a ProtocolHandler. performStart opens the server and registers one primary service per index
 * in the layout. GattCallback then routes connect, subscribe, read, write and MTU events into the
 * public methods. Each of those methods acts only when the device address matches the single
 * stored Session. Protocol output goes back to the client as a notification through
 * matchesAdvertisement, and every state change is reported through setState to the callbacks.
 * Notifications need subscribe to have run first, because subscribe records the service and
 * characteristic UUIDs they target.
 */
package app.codec

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.Semaphore

class GattServerSession(
    taskQueue: TaskQueue,
    context: Context,
    callbacks: ScanTaskCallbacks,
    services: GattServiceLayout
) : ScanTask(taskQueue, context, callbacks, services) {
    private val logger: Logger = LoggerFactory.getLogger(GattServerSession::class.java)!!
    /**
     * The one active client; every event from any other address is ignored while this is set.
     */
    private var connection: Session? = null
    private var serverCallback: GattCallback? = null
    private var gattServer: BluetoothGattServer? = null
    /**
     * Both UUIDs stay null until subscribe copies them from the descriptor the client wrote, and
     * performStop resets them to null.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * Holds the last state given to setState, so disconnectDevice can report the state the session
     * ended in.
     */
    private var state = SessionState.CLOSED
    override fun performStart(): Boolean {
        // The permit count starts at zero, so each acquire below waits for exactly one release
        // from the service-added callback.
        val complete = Semaphore(0)
        // The lambda ignores the status and the service and only releases a permit, so a failed
        // add also lets the loop go on.
        val serverCallback = GattCallback(handler, this) { _: Int, _: BluetoothGattService -> complete.release() }.also { this.serverCallback = it }
        val gattServer =
            bluetoothManager?.openGattServer(context, serverCallback)
        if (gattServer == null) {
            // Without a server nothing is registered and notifyStarted is not called.
            return false
        }
        this.gattServer = gattServer
        StringBuilder(StringDecoder.decode("", '[', '\u0000')).append(ObjectIds.idOf(gattServer.hashCode()))
        for (i in services.serviceIndices) {
            // The service UUID and the characteristic UUID are each derived from their own base
            // and the same index, so each service has a matching characteristic.
            val serviceUuid = UuidDeriver.deriveUuidWithSuffix(services.serviceUuidBase, i)
            val characteristicUuid = UuidDeriver.deriveUuid(services.characteristicUuidBase, i)
            val descriptorUuid = UUID.fromString(services.descriptorUuid)
            StringBuilder(StringDecoder.decode("", 'k', '\u0004')).append(serviceUuid)
                .append(StringDecoder.decode("", '\u0006', '\u0003'))
                .append(characteristicUuid)
                .append(StringDecoder.decode("", '\u00e3', '\u0001'))
                .append(descriptorUuid)
            serverCallback.setGattServer(gattServer)
            val descriptor = BluetoothGattDescriptor(
                descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
            // The descriptor starts out holding the enable-notification value.
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            val characteristic = BluetoothGattCharacteristic(
                characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            // Writes are set to no-response, which matches the PROPERTY_WRITE_NO_RESPONSE flag
            // above; with PROPERTY_NOTIFY this gives a write-in, notify-out channel.
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            characteristic.addDescriptor(descriptor)
            val advertiseBleService = BluetoothGattService(
                serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            )
            advertiseBleService.addCharacteristic(characteristic)
            // Services are added one at a time because the server takes a single addService call
            // per completed callback; the acquire below keeps that order.
            gattServer.addService(advertiseBleService)
            // Blocks until the server callback reports the added service.
            complete.acquire()
        }
        // Reached only after every index has had its add callback.
        callbacks.notifyStarted()
        return true
    }

    override fun performStop(): Boolean {
        val server = gattServer
        if (server != null) {
            StringBuilder(StringDecoder.decodeExtended("", '\u0086', 'r', '\u0001')).append(ObjectIds.idOf(server.hashCode()))
            // The current client is disconnected before close, so the callbacks receive
            // notifyDisconnected before notifyStopped.
            connection?.let { disconnectDevice(it.device) }
            server.close()
            this.gattServer = null
            serverCallback = null
            serviceUuid = null
            characteristicUuid = null
            callbacks.notifyStopped()
        }
        // Returns true even when no server was open, so stopping twice does nothing the second
        // time.
        return true
    }

    fun connectDevice(device: BluetoothDevice) {
        val server = gattServer ?: return
        // A repeat connect from the client that is already held changes nothing.
        if (connection?.device?.address == device.address) {
            return
        }
        // The server connects first, and any rejection below is made by cancelling that
        // connection.
        server.connect(device, false)
        val closeGatt = { _: String ->
            server.cancelConnection(device)
        }
        val current = connection
        // A second client is turned away: with A held and B connecting, B's connection is
        // cancelled and A stays in the session.
        if (current != null) {
            closeGatt.invoke(
                StringBuilder(StringDecoder.decode("", '\u000b', '\u0002')).append(current.device.address)
                    .append(StringDecoder.decode("", '\u009a', '\u0001')).append(device.address).toString()
            )
            return
        }
        StringBuilder(StringDecoder.decode("", 't', '\u0005')).append(device.address)
        val deviceInfo = DeviceInfo(device.address, device.name)
        val protocol = callbacks.createProtocol(deviceInfo)
        // The session is kept only if the callbacks supply a protocol and that protocol accepts
        // the device; otherwise the link is cancelled and no state is set.
        if (protocol != null && protocol.accepts(deviceInfo)) {
            connection = GattServerSession.Session(deviceInfo, device, protocol)
            setState(SessionState.CONNECTED)
        } else {
            closeGatt.invoke(
                StringBuilder(StringDecoder.decode("", '\u008c', '\u0002')).append(deviceInfo.address()).toString()
            )
        }
    }

    /**
     * Drops the held client as a timeout and restarts the task only when running is true.
     */
    override fun setRunning(running: Boolean) {
        val server = gattServer
        val session = connection
        if (server != null && session != null) {
            StringBuilder(StringDecoder.decode("", '\u008f', '\u0001')).append(session.device.address)
            server.cancelConnection(session.device)
            // TIMEOUT is set before disconnectDevice runs, so notifyDisconnected receives TIMEOUT,
            // and then the state becomes DISCONNECTED.
            setState(SessionState.TIMEOUT)
            disconnectDevice(session.device)
            // disconnectDevice has already cleared the session; this line clears it again.
            connection = null
        }
        if (running) {
            restart()
        }
    }

    private inline fun getSession(dir: String, device: BluetoothDevice, orElse: () -> Nothing): GattServerSession.Session {
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decodeExtended("", '#', '\u00ce', '\u0003'))
            orElse()
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decode("", '\u001a', '\u0003')).append(device.address)
                .append(StringDecoder.decode("", 'J', '\u0003')).append(session.device.address)
            orElse()
        }
        return session
    }

    fun disconnectDevice(device: BluetoothDevice) {
        val dir = StringDecoder.decodeExtended("", '\u00f7', '\u009c', '\u0000')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decodeExtended("", '\u00a8', '\u00d4', '\u0002'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decode("", '\u0086', '\u0003')).append(device.address)
                .append(StringDecoder.decode("", 'U', '\u0001')).append(session.device.address)
            return
        }
        // Callbacks get the pre-disconnect state before it is overwritten, e.g. SUBSCRIBED for a
        // client that leaves normally.
        callbacks.notifyDisconnected(session.info, state)
        // The protocol is reset so no buffered exchange carries over to the next client.
        session.protocol.reset()
        setState(SessionState.DISCONNECTED)
        connection = null
    }

    fun subscribe(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val dir = StringDecoder.decode("", ',', '\u0002')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decode("", '\u00c6', '\u0005'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decode("", '\u00f2', '\u0000')).append(device.address)
                .append(StringDecoder.decodeExtended("", 'w', 'f', '\u0003')).append(session.device.address)
            return
        }
        // The UUIDs come from the characteristic that owns the written descriptor, so later
        // notifications go where the client subscribed.
        session.info.setSubscribed(true)
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid
        setState(SessionState.SUBSCRIBED)
        updateSession(session, device)
    }

    fun unsubscribe(device: BluetoothDevice) {
        val dir = StringDecoder.decode("", 'N', '\u0003')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decode("", '\u00fd', '\u0000'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decodeExtended("", '\u00f3', '\u001c', '\u0001')).append(device.address)
                .append(StringDecoder.decode("", '\u00e5', '\u0000')).append(session.device.address)
            return
        }
        // The session is refreshed before UNSUBSCRIBED is reported, so callbacks see the cleared
        // subscribe flag.
        session.info.setSubscribed(false)
        updateSession(session, device)
        setState(SessionState.UNSUBSCRIBED)
    }

    fun onReadRequest(device: BluetoothDevice) {
        device.address
        val dir = StringDecoder.decode("", '\u00b5', '\u0001')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decode("", 'n', '\u0004'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decodeExtended("", ')', '1', '\u0003')).append(device.address)
                .append(StringDecoder.decode("", '\u00ea', '\u0000')).append(session.device.address)
            return
        }
        // A read sends nothing back itself; handleProtocol decides between sending pending data as
        // a notification and waiting for input.
        updateSession(session, device)
        handleProtocol(session.protocol, device.address)
    }

    fun onWriteRequest(device: BluetoothDevice, value: ByteArray) {
        val dir = StringDecoder.decode("", '/', '\u0001')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decode("", 'f', '\u0000'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decodeExtended("", '\u001d', '\u0096', '\u0001')).append(device.address)
                .append(StringDecoder.decodeExtended("", '\u0089', '\u0018', '\u0000')).append(session.device.address)
            return
        }
        // prepare is called before receive for every write, and the incoming bytes are then handed
        // to the protocol, whose reply, if any, is sent by handleProtocol.
        session.protocol.prepare()
        updateSession(session, device)
        StringBuilder(StringDecoder.decode("", '\u0083', '\u0002'))
            .append(HexUtils.toHex(value))
            .append(StringDecoder.decodeExtended("", 'e', '\u0012', '\u0001'))
            .append(device.address)
        session.protocol.receive(value)
        handleProtocol(session.protocol, device.address)
    }

    fun setMtu(device: BluetoothDevice, mtu: Int) {
        val dir = StringDecoder.decodeExtended("", 'Q', '\u009b', '\u0003')
        val session = connection
        if (session == null) {
            StringBuilder().append(dir).append(StringDecoder.decode("", '\u00c5', '\u0000'))
            return
        }
        if (device.address != session.device.address) {
            StringBuilder(StringDecoder.decode("", '\u00e0', '\u0003')).append(device.address)
                .append(StringDecoder.decode("", ')', '\u0004')).append(session.device.address)
            return
        }
        updateSession(session, device)
        // The negotiated MTU is given to the protocol.
        session.protocol.setMtu(mtu)
    }

    /**
     * Here name is compared with the session address: handleProtocol passes device.address. The
     * payload is sent only to the held client while its info reports isActive.
     */
    override fun matchesAdvertisement(name: String, payload: ByteArray): Boolean {
        val server = gattServer
        val session = connection
        if (server != null && session != null && session.info.address() == name && session.info.isActive) {
            val service = server.getService(serviceUuid)
            val characteristic = service.getCharacteristic(characteristicUuid)
            characteristic.value = payload
            // The result is the server's report that the notification was queued; without a
            // session or server it is false.
            return server.notifyCharacteristicChanged(session.device, characteristic, false)
        }
        return false
    }

    private fun handleProtocol(protocol: ProtocolHandler, address: String) {
        if (protocol.hasPendingData()) {
            // Device: Notify
            setState(SessionState.TRANSMIT)
            // Pending protocol data is sent to the same address that made the request.
            matchesAdvertisement(address, protocol.getPendingData())
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    private fun updateSession(session: Session, device: BluetoothDevice) {
        // The data class copy keeps info and protocol and stores the BluetoothDevice from the
        // latest event; its address matches the old one because callers check that first.
        connection = session.copy(device = device)
    }

    private fun setState(newState: SessionState) {
        state = newState
        // Every change is both stored and sent to the callbacks, including repeats of the same
        // state.
        callbacks.notifyStateChanged(newState)
    }

    /**
     * Groups the client's info, its BluetoothDevice and the protocol created for it; the instance
     * is replaced on each update and never changed in place.
     */
    private data class Session(
        val info: DeviceInfo,
        val device: BluetoothDevice,
        val protocol: ProtocolHandler
    )
}
