package app.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementFactory {

    private static final Logger LOG = LoggerFactory.getLogger(SecureElementFactory.class);
    private final Context context;

    public SecureElementFactory(Context ctx) {
        this.context = ctx;
    }

    public SecureElementConnection createConnection(ConnectionCallback callback) {
        SecureKeyStore keyStore = new SecureKeyStore(context);
        SharedPreferences preferences = getPreferences(context);
        // API 23+ uses the Android key store, older versions fall back to the secure key store.
        AbstractDataCodec cipher = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? new KeyStoreCipher(preferences) : new SecureSession(keyStore);
        KeySyncStore keySyncStore = new KeySyncStore(cipher, preferences, callback);
        SeosAppletManager manager = new SeosAppletManager(keyStore);
        return new SeosSecureElementConnection(manager, keySyncStore);
    }

    public SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(StringDecoder.decodeTriple("", 'g', '\u00a0', '\u0001'), Context.MODE_PRIVATE);
    }
}
