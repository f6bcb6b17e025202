// Stand-in for a BLE reader's side of the GATT exchange, for tests. It sends its command APDUs in frames
// (header 0x01 more follows, 0x00 last, 0xEE end of transmission), joins the phone's response frames, and
// ends with an end of transmission whose status it computes from the responses: 0x00 (success) with the last
// response's data when every response ends in 9000, else 0x01 (access denied) with the failing status word.
// As GATT client of the phone's server it speaks through the server callbacks; as GATT server for the phone's
// client it serves its own service and answers through the client callbacks.
package stubs.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class GattReader {
    public static final byte MORE = 0x01;
    public static final byte LAST = 0x00;
    public static final byte EOT = (byte) 0xEE;
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final byte[][] commands;
    private final int fragmentSize;
    private final ByteArrayOutputStream response = new ByteArrayOutputStream();
    private final List<byte[]> responses = new ArrayList<>();
    private int next;
    private byte[] endOfTransmission;

    private BluetoothGatt gatt;
    private BluetoothGattCallback clientCallback;
    private BluetoothGattCharacteristic served;

    /** @param fragmentSize payload bytes per command frame */
    public GattReader(int fragmentSize, byte[]... commands) {
        this.fragmentSize = fragmentSize;
        this.commands = commands;
    }

    /** The frames of the first command. */
    public synchronized List<byte[]> start() {
        next = 0;
        responses.clear();
        endOfTransmission = null;
        return frames(commands[0]);
    }

    /** Takes a frame from the phone; returns the frames the reader sends next (none while a response continues). */
    public synchronized List<byte[]> onFrame(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        if (frame.length == 0 || endOfTransmission != null) {
            return out;
        }
        response.write(frame, 1, frame.length - 1);
        if (frame[0] == MORE) {
            return out;
        }
        byte[] apdu = response.toByteArray();
        response.reset();
        responses.add(apdu);
        int n = apdu.length;
        boolean ok = n >= 2 && apdu[n - 2] == (byte) 0x90 && apdu[n - 1] == 0x00;
        if (!ok) {
            out.add(endOfTransmission = eot(0x01, n >= 2 ? Arrays.copyOfRange(apdu, n - 2, n) : apdu));
        } else if (++next < commands.length) {
            out.addAll(frames(commands[next]));
        } else {
            out.add(endOfTransmission = eot(0x00, Arrays.copyOf(apdu, n - 2)));
        }
        return out;
    }

    public synchronized List<byte[]> responses() {
        return new ArrayList<>(responses);
    }

    /** The end of transmission sent, or null while the exchange goes on. */
    public synchronized byte[] endOfTransmission() {
        return endOfTransmission;
    }

    private List<byte[]> frames(byte[] apdu) {
        List<byte[]> out = new ArrayList<>();
        int offset = 0;
        do {
            int end = Math.min(apdu.length, offset + fragmentSize);
            byte[] frame = new byte[1 + end - offset];
            frame[0] = end < apdu.length ? MORE : LAST;
            System.arraycopy(apdu, offset, frame, 1, end - offset);
            out.add(frame);
            offset = end;
        } while (offset < apdu.length);
        return out;
    }

    private static byte[] eot(int status, byte[] detail) {
        byte[] frame = new byte[2 + detail.length];
        frame[0] = EOT;
        frame[1] = (byte) status;
        System.arraycopy(detail, 0, frame, 2, detail.length);
        return frame;
    }

    // ---- As GATT client of the phone's server ----

    /** Connects to the phone's server as [device] and subscribes to the characteristic of [descriptor]. */
    public void connectAndSubscribe(BluetoothGattServerCallback server, BluetoothDevice device,
                                    BluetoothGattDescriptor descriptor) {
        server.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        server.onDescriptorWriteRequest(device, 1, descriptor, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Writes [frame] on the phone's characteristic. */
    public void write(BluetoothGattServerCallback server, BluetoothDevice device,
                      BluetoothGattCharacteristic characteristic, byte[] frame) {
        server.onCharacteristicWriteRequest(device, 2, characteristic, false, false, 0, frame);
    }

    public void disconnect(BluetoothGattServerCallback server, BluetoothDevice device) {
        server.onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    // ---- As GATT server for the phone's client ----

    /** The reader's service: a characteristic that the phone writes frames on and is notified on. */
    public BluetoothGattService service(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        served = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                send(onFrame(value));
                return set;
            }
        };
        served.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                boolean set = super.setValue(value);
                if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    send(start());
                }
                return set;
            }
        });
        service.addCharacteristic(served);
        return service;
    }

    /** Accepts the phone's connection [gatt] whose callbacks are [callback]. */
    public void accept(BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.gatt = gatt;
        this.clientCallback = callback;
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The reader goes away in the middle of the exchange. */
    public void goAway() {
        clientCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void send(List<byte[]> frames) {
        for (byte[] frame : frames) {
            clientCallback.onCharacteristicChanged(gatt, served, frame);
        }
    }
}
