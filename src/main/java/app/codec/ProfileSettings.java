package app.codec;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

/** The communication parameters a reader advertises. */
public interface ProfileSettings {
    CommunicationProfileVersion getCommunicationProfileVersion();

    RssiConfiguration getRssiConfiguration();

    byte[] getPayload();

    /** Whether the reader takes the central role and connects to the phone. */
    boolean isReverse();

    boolean supportsOpeningType(OpeningType type);
}
