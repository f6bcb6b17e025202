package app.codec;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * Reads the endpoint's identity from the secure element applet (the data of its SELECT answer) and pairs it with
 * the server it was set up against (the stored server name, else the environment's).
 */
public class EndpointFetcher {
    private final SecureElementSessionManager sessionManager;
    private final SettingsStore settings;
    private final Environment environment;

    public EndpointFetcher(SecureElementSessionManager sessionManager, SettingsStore settings, Environment environment) {
        this.sessionManager = sessionManager;
        this.settings = settings;
        this.environment = environment;
    }

    public EndpointInfo fetch() throws IOException {
        byte[] aid = sessionManager.getAppletAid();
        ReaderSession session = sessionManager.openReaderSession(aid, false);
        try {
            ApduResult selected = session.process(new ApduCommand(0x00, 0xA4, 0x04, 0x00, aid, 256));
            if (!selected.isValidStatus()) {
                throw new IOException("applet not selectable: " + selected.toHexString());
            }
            String seosId = HexUtils.toHex(selected.getData());
            String server = settings.getServerName() != null ? settings.getServerName() : environment.url();
            return new EndpointInfo(seosId, server, server + "/endpoints/" + seosId);
        } finally {
            session.close();
        }
    }
}
