/*
 * Implements SettingsStore on top of one private SharedPreferences file, together with Build
 * fields, the package manager, telephony and NFC services. While the static migrated flag is
 * false, the constructor first copies values from two older preference files into the current
 * file. It then registers the security provider. Every write goes through commit(), which writes
 * before it returns, so the lint warning that prefers apply() is suppressed. Reads fall back to
 * -1, null or false when a key is absent. Every key and file name comes from a StringDecoder call
 * rather than a literal.
 */
package app.codec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.hce.HceService;
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import java.io.File;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device information and settings persisted in {@link SharedPreferences}.
 */
@SuppressLint("ApplySharedPref")
public class DevicePreferences implements SettingsStore {

    private static final Logger LOG = LoggerFactory.getLogger(DevicePreferences.class);

    /**
     * These names are built once, when the class loads, by StringDecoder calls. Code elsewhere
     * reaches them only through these constants.
     */
    public static final String UNUSED_KEY_1 = StringDecoder.decodeChars("", (char) 192, (char) 4);
    public static final String UNUSED_KEY_2 = StringDecoder.decodeChars("", (char) 229, (char) 3);
    public static final String UNUSED_KEY_3 = StringDecoder.decodeChars("", (char) 100, (char) 4);
    public static final String UNUSED_KEY_4 = StringDecoder.decodeChars("", (char) 92, (char) 0);
    public static final String UNUSED_KEY_5 = StringDecoder.decodeChars("", (char) 83, (char) 2);
    public static final String UNUSED_KEY_6 = StringDecoder.decodeChars("", (char) 51, (char) 2);
    public static final String UNUSED_KEY_7 = StringDecoder.decodeChars("", (char) 128, (char) 0);
    public static final String UNUSED_KEY_8 = StringDecoder.decodeChars("", (char) 89, (char) 4);
    public static final String UNUSED_KEY_9 = StringDecoder.decodeChars("", (char) 70, (char) 5);
    public static final String UNUSED_KEY_10 = StringDecoder.decodeTriple("", (char) 28, (char) 92, (char) 1);
    public static final String UNUSED_KEY_11 = StringDecoder.decodeChars("", (char) 185, (char) 4);
    private static final String UNUSED_KEY_12 = StringDecoder.decodeChars("", (char) 111, (char) 5);

    /**
     * The flag is static, so it is shared by every instance in the process. A constructor runs the
     * migration only while the flag reads false.
     */
    private static boolean migrated = false;

    private final Context context;
    /**
     * elapsedRealtime counts from boot, including sleep, and wall-clock changes do not move it.
     * For example, an instance made at 10 000 ms and asked at 12 500 ms reports 2 500.
     */
    private long startTime = SystemClock.elapsedRealtime();

    public DevicePreferences(Context context) {
        this.context = context;

        // Migration runs before provider registration, so the moved values are already in the
        // current file when registerSecurityProvider runs.
        if (!migrated) {
            migrateLegacyPrefs();
        }

        // This runs on every construction. The guard inside registerSecurityProvider keeps it from
        // registering again while Registration reports that it is registered.
        registerSecurityProvider();
    }

    // -------------------------------------------------------------------------
    // SettingsStore implementation
    // -------------------------------------------------------------------------

    @Override
    public String getOsVersion() {
        // The result is a decoded prefix followed directly by the platform release string. No
        // separator is added beyond what the prefix contains.
        return new StringBuilder(StringDecoder.decodeTriple("", (char) 52, (char) 246, (char) 0)).append(Build.VERSION.RELEASE).toString();
    }

    @Override
    public String getAccessToken() {
        return StringDecoder.decodeChars("", (char) 35, (char) 0);
    }

    @Override
    public boolean isBleSupported() {
        return BleSupportHelper.supportsBle(context);
    }

    @Override
    public boolean isEnabled() {
        // The result depends only on whether the package manager reports the decoded feature name.
        // No stored preference is read.
        return context.getPackageManager().hasSystemFeature(StringDecoder.decodeChars("", (char) 124, (char) 2));
    }

    @Override
    public String getDeviceId() {
        try {
            // This returns the versionName of the package named by the decoded string. If that
            // package is not installed, it falls back to the decoded constant below.
            return context.getPackageManager().getPackageInfo(StringDecoder.decodeChars("", (char) 195, (char) 3), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return StringDecoder.decodeTriple("", (char) 128, (char) 219, (char) 3);
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringDecoder.decodeChars("", (char) 129, (char) 2));
        // The SIM operator name is used only when the telephony service exists and the name is
        // non-empty. Otherwise the decoded fallback is returned.
        if (telephonyManager != null && !telephonyManager.getSimOperatorName().isEmpty()) {
            return telephonyManager.getSimOperatorName();
        }
        return StringDecoder.decodeTriple("", (char) 85, (char) 125, (char) 1);
    }

    @Override
    public void setExpiry(long expiry) {
        // commit() blocks until the value is on disk. Its boolean result is not checked.
        getPrefs().edit().putLong(StringDecoder.decodeChars("", (char) 211, (char) 4), expiry).commit();
    }

    @Override
    public long getExpiry() {
        // The result is -1 when no expiry has ever been stored.
        return getPrefs().getLong(StringDecoder.decodeChars("", (char) 49, (char) 4), -1L);
    }

    @Override
    public String getRegion() {
        return StringDecoder.decodeChars("", (char) 38, (char) 2);
    }

    @Override
    public void registerSecurityProvider() {
        // Registration is skipped when it already reports registered. It is also skipped when
        // DeviceSupport finds neither BLE nor NFC host card emulation on the device.
        if (!Registration.registered && DeviceSupport.isSupported(context)) {
            Registration.register();
        }
    }

    @Override
    public boolean isRegistered() {
        return Registration.registered;
    }

    @Override
    public boolean isNfcEnabled() {
        // The result is false when the NFC service is missing, when it has no default adapter, or
        // when the adapter is turned off. It is true only when all three checks pass.
        NfcManager nfcManager = (NfcManager) context.getSystemService(StringDecoder.decodeChars("", (char) 68, (char) 0));
        if (nfcManager != null) {
            NfcAdapter defaultAdapter = nfcManager.getDefaultAdapter();
            if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean isHceServiceEnabled() {
        // This asks the package manager whether this app's HceService component is currently
        // enabled.
        return AndroidComponentUtil.isComponentEnabled(context, HceService.class);
    }

    @Override
    public void setSessionId(String sessionId) {
        getPrefs().edit().putString(StringDecoder.decodeChars("", (char) 179, (char) 1), sessionId).commit();
    }

    @Override
    public String getServerName() {
        // The result is null when no server name has been stored. EndpointFetcher then falls back
        // to the environment URL.
        return getPrefs().getString(StringDecoder.decodeChars("", (char) 175, (char) 2), null);
    }

    @Override
    public long getTimestampFor(String key) {
        // Both this getter and setTimestampFor pass the caller's key through prefKey, so they
        // address the same entry. The getter returns -1 when nothing has been stored for that key.
        return getPrefs().getLong(prefKey(key), -1L);
    }

    @Override
    public void setTimestampFor(String key, long timestamp) {
        getPrefs().edit().putLong(prefKey(key), timestamp).commit();
    }

    @Override
    public String getVersion() {
        return getPrefs().getString(StringDecoder.decodeTriple("", (char) 139, (char) 62, (char) 0), null);
    }

    @Override
    public void setDirectDownloadUrl(String url) {
        getPrefs().edit().putString(StringDecoder.decodeChars("", (char) 92, (char) 5), url).commit();
    }

    @Override
    public String getSecret() {
        return getPrefs().getString(StringDecoder.decodeChars("", (char) 129, (char) 5), null);
    }

    @Override
    public String createSecret() {
        // Each call makes a new random UUID, which replaces any earlier secret.
        String uuid = UUID.randomUUID().toString();
        // The decoder arguments here match those in getSecret. After this commit, getSecret
        // returns the same UUID.
        getPrefs().edit().putString(StringDecoder.decodeChars("", (char) 129, (char) 5), uuid).commit();
        return uuid;
    }

    @Override
    public boolean isPending() {
        return getPrefs().getBoolean(StringDecoder.decodeChars("", (char) 197, (char) 5), false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // isEnabled answers from system features, not from this preference.
        getPrefs().edit().putBoolean(StringDecoder.decodeTriple("", (char) 234, (char) 15, (char) 0), enabled).commit();
    }

    @Override
    public long getElapsedMillis() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    // -------------------------------------------------------------------------
    // Preferences access and change listeners
    // -------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // The file is opened on every call, in MODE_PRIVATE. Android keeps one SharedPreferences
        // object for each name in the process, so repeated calls reach the same object.
        return context.getSharedPreferences(StringDecoder.decodeChars("", (char) 99, (char) 4), Context.MODE_PRIVATE);
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps change listeners only through weak references. The caller must
        // hold its own reference, or the listener can be collected and stop firing.
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Opens a preferences file directly. */
    public static SharedPreferences openPrefs(Context context) {
        // This method is static, so callers without an instance can open a preferences file. Its
        // name comes from its own decoder call, not from the one in getPrefs.
        return context.getSharedPreferences(StringDecoder.decodeChars("", (char) 108, (char) 4), Context.MODE_PRIVATE);
    }

    /** Builds the preference key under which a timestamp is stored. */
    private String prefKey(String raw) {
        // The stored key is the caller's key with a decoded suffix appended. A key of "a" becomes
        // "a" plus that suffix.
        return new StringBuilder(raw).append(StringDecoder.decodeTriple("", (char) 76, (char) 6, (char) 2)).toString();
    }

    // -------------------------------------------------------------------------
    // Moves values from older preference files into the current one
    // -------------------------------------------------------------------------

    private void migrateLegacyPrefs() {
        SharedPreferences legacySecure = context.getSharedPreferences(StringDecoder.decodeChars("", (char) 231, (char) 2), Context.MODE_PRIVATE);
        // A legacy file is handled only when it contains its marker key. When the marker is
        // absent, that legacy file is left untouched.
        if (legacySecure.contains(StringDecoder.decodeChars("", (char) 151, (char) 0))) {
            SharedPreferences secretPrefs = context.getSharedPreferences(StringDecoder.decodeTriple("", (char) 188, (char) 242, (char) 1), Context.MODE_PRIVATE);
            // The copied value defaults to false when the legacy file lacks it. Even then, false
            // is written to the current file.
            getPrefs().edit().putBoolean(StringDecoder.decodeTriple("", (char) 130, (char) 74, (char) 1), secretPrefs.getBoolean(StringDecoder.decodeChars("", (char) 13, (char) 1), false)).commit();
            context.getSharedPreferences(StringDecoder.decodeChars("", (char) 166, (char) 2), Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyFile(StringDecoder.decodeTriple("", (char) 81, (char) 36, (char) 0));
        }

        SharedPreferences legacyRequest = context.getSharedPreferences(StringDecoder.decodeChars("", (char) 89, (char) 0), Context.MODE_PRIVATE);
        if (legacyRequest.contains(StringDecoder.decodeTriple("", (char) 184, (char) 47, (char) 0))) {
            SharedPreferences requestPrefs = context.getSharedPreferences(StringDecoder.decodeChars("", (char) 231, (char) 0), Context.MODE_PRIVATE);
            // The copied value defaults to -1 when absent, and -1 is then written to the current
            // file.
            getPrefs().edit().putLong(StringDecoder.decodeChars("", (char) 216, (char) 1), requestPrefs.getLong(StringDecoder.decodeTriple("", (char) 232, (char) 84, (char) 3), -1L)).commit();
            context.getSharedPreferences(StringDecoder.decodeTriple("", (char) 172, (char) 13, (char) 2), Context.MODE_PRIVATE).edit().clear().commit();
            deleteLegacyFile(StringDecoder.decodeChars("", (char) 186, (char) 3));
        }
    }

    /** Best-effort deletion of a leftover file in the app's data directory. */
    private void deleteLegacyFile(String baseName) {
        // The path is the parent of the app's files directory, then a decoded directory name. The
        // file name is the given base name plus a decoded suffix.
        String dataDir = new StringBuilder(context.getFilesDir().getParent()).append(File.separator).append(StringDecoder.decodeChars("", (char) 254, (char) 4)).toString();
        File file = new File(dataDir, new StringBuilder(baseName).append(StringDecoder.decodeChars("", (char) 127, (char) 4)).toString());
        // A failed delete does not stop the migration. The method returns normally whether or not
        // the file is removed.
        if (file.exists() && !file.delete()) {
            file.getAbsolutePath();
        }
    }
}
