/*
 * Interface for device and account settings: device and OS details, NFC, BLE and HCE state, an
 * access token, session and secret values, expiry and per-key timestamps.
 */
package app.codec;

public interface SettingsStore {

    String getOsVersion();

    String getAccessToken();

    boolean isBleSupported();

    boolean isEnabled();

    String getDeviceId();

    String getManufacturer();

    String getModel();

    String getOperatorName();

    void setExpiry(long expiry);

    long getExpiry();

    String getRegion();

    void registerSecurityProvider();

    boolean isRegistered();

    boolean isNfcEnabled();

    boolean isHceServiceEnabled();

    void setSessionId(String newValue);

    String getServerName();

    /**
     * Timestamps are stored under a caller-chosen key and are read back with the matching getter.
     */
    long getTimestampFor(String key);

    void setTimestampFor(String key, long value);

    String getVersion();

    void setDirectDownloadUrl(String url);

    String getSecret();

    String createSecret();

    boolean isPending();

    void setEnabled(boolean newValue);

    long getElapsedMillis();
}
