package app.codec;

public interface SettingsStore {

    String getSessionId();

    String getAccessToken();

    boolean isExpired();

    boolean isEnabled();

    String getDeviceId();

    String getKeyAlias();

    String getEndpoint();

    String getLabel();

    void setExpiry(long expiry);

    long getExpiry();

    String getRegion();

    void clearSession();

    boolean isRegistered();

    boolean isLocked();

    boolean isSynced();

    void setSessionId(String newValue);

    String getServerName();

    long getTimestampFor(String key);

    void setTimestampFor(String key, long value);

    String getVersion();

    void setAccessToken(String accessToken);

    String getSecret();

    String getNonce();

    boolean isPending();

    void setEnabled(boolean newValue);

    long getCreatedAt();
}
