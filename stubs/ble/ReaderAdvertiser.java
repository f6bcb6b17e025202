// Stand-in for a BLE reader's advertising side, for tests: it builds the advertisement a reader sends (flags,
// its 128-bit service UUID, manufacturer data with its communication profile, its name) and hands it as scan
// results to the scan callbacks the test takes from the Bluetooth shadows.
package stubs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class ReaderAdvertiser {
    public static final int COMPANY_ID = 302;
    private static final int FLAG_NOT_LOCKED = 0x80;
    private static final int FLAG_REVERSE = 0x40;

    private final String address;
    private final String name;
    private final UUID serviceUuid;
    private final boolean reverse;
    private final boolean locked;
    private final int openingTypeBits;

    /**
     * @param openingTypeBits the opening type bits the reader sets in its flags byte (0x01 proximity, 0x08 enhanced tap…)
     */
    public ReaderAdvertiser(String address, String name, UUID serviceUuid, boolean reverse, boolean locked,
                            int openingTypeBits) {
        this.address = address;
        this.name = name;
        this.serviceUuid = serviceUuid;
        this.reverse = reverse;
        this.locked = locked;
        this.openingTypeBits = openingTypeBits;
    }

    public String getAddress() {
        return address;
    }

    /** The reader's raw advertisement (advertising data followed by scan response). */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        int flags = openingTypeBits | (reverse ? FLAG_REVERSE : 0) | (locked ? 0 : FLAG_NOT_LOCKED);
        // Profile: high nibble version 1, low nibble 4 bytes: flags, three RSSI thresholds.
        byte[] profile = {(byte) 0x14, (byte) flags, (byte) -60, (byte) -70, (byte) -80};
        out.write(3 + profile.length);
        out.write(0xff);
        out.write(COMPANY_ID & 0xff);
        out.write(COMPANY_ID >> 8);
        out.write(profile, 0, profile.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** Sends one advertisement, received at {@code rssi}, to each callback. */
    public void advertise(Collection<ScanCallback> callbacks, int rssi) {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                parse(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private static ScanRecord parse(byte[] bytes) {
        try {
            Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
            return (ScanRecord) parse.invoke(null, (Object) bytes);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
