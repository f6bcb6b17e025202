/*
 * Pulls the service UUID, the local name and the manufacturer data out of a raw BLE advertisement.
 * Each public parser asks find for the structure types it wants and converts that structure's
 * data. None of them keeps state, and each returns null when the record is null or lacks the data.
 */
package app.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/** Reads the advertising data structures (length, type, data) of a raw BLE scan record. */
public final class ScanRecordParser {
    private static final int TYPE_UUID16_PARTIAL = 0x02;
    private static final int TYPE_UUID16 = 0x03;
    private static final int TYPE_UUID32_PARTIAL = 0x04;
    private static final int TYPE_UUID32 = 0x05;
    private static final int TYPE_UUID128_PARTIAL = 0x06;
    private static final int TYPE_UUID128 = 0x07;
    private static final int TYPE_NAME_SHORT = 0x08;
    private static final int TYPE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER = 0xff;
    /**
     * These are the low 64 bits of the Bluetooth base UUID. A 16- or 32-bit UUID goes into the top
     * of the high half, next to 0x1000.
     */
    private static final long BASE_LSB = 0x800000805f9b34fbL;

    private ScanRecordParser() {
    }

    /** Data of the first structure of the given type, or null. */
    static byte[] find(byte[] record, int... types) {
        int i = 0;
        while (record != null && i < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + 1 + length > record.length) {
                return null;
            }
            int type = record[i + 1] & 0xff;
            for (int wanted : types) {
                if (type == wanted) {
                    return Arrays.copyOfRange(record, i + 2, i + 1 + length);
                }
            }
            i += length + 1;
        }
        return null;
    }

    /** The first service UUID the record advertises, or null. */
    public static UUID parseServiceUuid(byte[] record) {
        // Complete and partial lists count alike. 128-bit UUIDs win over 32-bit ones, which win
        // over 16-bit ones, and only the first UUID of a list is read.
        byte[] data = find(record, TYPE_UUID128, TYPE_UUID128_PARTIAL);
        if (data != null && data.length >= 16) {
            // The bytes are little endian, so the first eight form the low half.
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong();
            long msb = buffer.getLong();
            return new UUID(msb, lsb);
        }
        data = find(record, TYPE_UUID32, TYPE_UUID32_PARTIAL);
        if (data != null && data.length >= 4) {
            long value = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            return new UUID((value << 32) | 0x1000L, BASE_LSB);
        }
        data = find(record, TYPE_UUID16, TYPE_UUID16_PARTIAL);
        if (data != null && data.length >= 2) {
            // Continuing the example, data 0A 18 gives 0x180A and the UUID
            // 0000180a-0000-1000-8000-00805f9b34fb.
            long value = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
            return new UUID((value << 32) | 0x1000L, BASE_LSB);
        }
        return null;
    }

    public static String parseLocalName(byte[] record) {
        byte[] data = find(record, TYPE_NAME, TYPE_NAME_SHORT);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Manufacturer specific data: the company id (little endian) followed by its data, or null. */
    public static byte[] parseManufacturerData(byte[] record) {
        byte[] data = find(record, TYPE_MANUFACTURER);
        // Fewer than two bytes cannot hold the company id, so they count as absent.
        return data != null && data.length >= 2 ? data : null;
    }
}
