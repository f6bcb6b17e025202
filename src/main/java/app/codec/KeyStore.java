package app.codec;

/** The endpoint's key holders: the secure element sessions and the stored settings. */
public class KeyStore {
    private final SecureElementSessionManager sessionManager;
    private final SettingsStore settings;

    public KeyStore(SecureElementSessionManager sessionManager, SettingsStore settings) {
        this.sessionManager = sessionManager;
        this.settings = settings;
    }

    public SecureElementSessionManager getSessionManager() {
        return sessionManager;
    }

    public SettingsStore getSettings() {
        return settings;
    }
}
