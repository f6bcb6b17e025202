package app.codec;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/** What a scanner looks for and how the reader registry keeps what it finds. */
public interface ScanPolicy {
    /** Lock service codes, each with the GATT service a reader for it advertises. */
    Map<Integer, UuidPair> lockServiceCodeUuids();

    /** Milliseconds between checks for readers that are no longer seen. */
    long scanCleanupInterval();

    /** Milliseconds after its last advertisement that a reader is removed. */
    long scanTimeout();

    RssiSensitivity rssiSensitivity();

    /** Manufacturer data (company id, then profile) assumed for readers that advertise none; may be null. */
    byte[] defaultAdvertisementVendorData();
}
