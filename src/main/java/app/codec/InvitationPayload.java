package app.codec;

import com.assaabloy.mobilekeys.api.ApplicationProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The body of an invitation request: who asks, with which secret, and the application's properties. */
public final class InvitationPayload {
    private InvitationPayload() {
    }

    public static Map<String, Object> buildPayload(KeyStore keyStore, ApplicationProperty... properties) {
        SettingsStore settings = keyStore.getSettings();
        Map<String, Object> payload = new HashMap<>();
        payload.put("deviceId", settings.getDeviceId());
        payload.put("secret", settings.getSecret());
        payload.put("applicationProperties", properties == null ? Arrays.asList() : Arrays.asList(properties));
        return payload;
    }
}
