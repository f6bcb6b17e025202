/*
 * Holds a service UUID, a label and a slot alongside a ProfileSettings object. Profile version,
 * RSSI configuration and key bytes are read from that settings object on every call, so those
 * getters need a non-null config.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.UUID;

/**
 * A collection of properties used specify details required to establish communication profile (serviceUuid,
 * communication parameters).
 */
public class ProfileConfig {

    private final UUID serviceUuid;
    private final ProfileSettings config;
    private final String label;
    /**
     * Boxed Integer, so the slot may hold null.
     */
    private final Integer slot;

    public ProfileConfig(UUID serviceUuid, ProfileSettings config, String label, Integer slot) {
        this.serviceUuid = serviceUuid;
        this.config = config;
        this.label = label;
        this.slot = slot;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public ProfileSettings getConfig() {
        return config;
    }

    public CommunicationProfileVersion getProfileVersion() {
        return config.getCommunicationProfileVersion();
    }

    public RssiConfiguration getRssiConfiguration() {
        return config.getRssiConfiguration();
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns whatever array getPayload gives; no copy is made here.
     */
    public byte[] getKeyBytes() {
        return config.getPayload();
    }

    public Integer getSlot() {
        return slot;
    }
}
