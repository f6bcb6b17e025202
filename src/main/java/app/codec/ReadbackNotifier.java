package app.codec;

import com.assaabloy.mobilekeys.api.MobileKey;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadbackNotifier {
    private static final Logger log = LoggerFactory.getLogger(ReadbackNotifier.class);
    private final SecureElementSessionManager sessionSource;

    public ReadbackNotifier(SecureElementSessionManager sessionSource) {
        this.sessionSource = sessionSource;
    }

    /**
     * Refresh and check if any keys should be notified about readback
     */
    public synchronized void refresh() {
        try {
            KeyListLoader keyListLoader = new KeyListLoader(sessionSource);
            List<MobileKey> keys = keyListLoader.listAllKeys();
            notifyReadbacks(keys);

        } catch (Exception e) {
            // failures are ignored
        }
    }

    private void notifyReadbacks(List<MobileKey> keys) {
        for (MobileKey key : keys) {
            try {
                String readbackUrl = key.getReadbackURL();
                if (readbackUrl == null || readbackUrl.length() <= 0) {
                    continue;
                }
                KeyReadbackSender readbackSender = new KeyReadbackSender(sessionSource, key.getExternalId(), key.getIdentifier().value());
                readbackSender.send(readbackUrl);
            } catch (Exception e) {
                StringBuilder message = new StringBuilder(StringDecoder.decodeChars("", '\u0088', '\u0001')).append(key.getIdentifier().value());
                log.warn(message.toString(), e);
            }
        }
    }
}
