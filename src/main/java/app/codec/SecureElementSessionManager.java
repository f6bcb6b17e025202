package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureElementSessionManager {

    private static final Logger LOG = LoggerFactory.getLogger(SecureElementSessionManager.class);
    private static final int defaultPollIntervalMs = 20;
    private static final int defaultTimeoutMs = 2000;
    private final SecureElementConnection connection;
    private int pollIntervalMs = defaultPollIntervalMs;
    private int timeoutMs = defaultTimeoutMs;
    private final SeosConnection seosConnection;
    private ConnectionGuard guard;

    public SecureElementSessionManager(SecureElementConnection connection, ConnectionGuard guard) {
        this.connection = connection;
        this.seosConnection = new SeosConnection(connection);
        this.guard = guard;
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public Session openSession(SessionParameters sessionParams) throws SessionException {
        guard.ensureUsable();

        waitForConnection(this.connection, timeoutMs, pollIntervalMs);

        final Session session;
        try {
            connection.select(SeosConstants.getSeosAppletAid(), false);
            session = new ManagedSession(connection, seosConnection.establishSession(sessionParams));
        } catch (IOException e) {
            connection.close();
            throw new SecureElementConnectionException(StringDecoder.decodeChars("", '\u00de', '\u0005'), e);
        } catch (SessionException e) {
            connection.close();
            throw e;
        }
        return session;
    }

    public ReaderSession openReaderSession(byte[] mobileId, boolean omdPersonalized) {
        guard.ensureUsable();

        waitForConnection(connection, timeoutMs, pollIntervalMs);

        try {
            return new SecureElementReaderSession(connection, mobileId, omdPersonalized);
        } catch (IOException e) {
            if (connection.isConnectionOpen()) {
                connection.close();
            }
            throw new SecureElementConnectionException(StringDecoder.decodeChars("", 'F', '\u0005'), e);
        }
    }

    public OfflineScriptResult executeOfflineScript(ApduCommandBatch offlineScript) {
        guard.ensureUsable();
        waitForConnection(connection, timeoutMs, pollIntervalMs);
        List<String> responses;
        try {
            connection.select(getAppletAid(), false);
            responses = new SeosOfflineScriptExecutor(connection)
                    .execute(offlineScript.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e,
                    StringDecoder.decodeTriple("", '\u00fb', '\u00af', '\u0002'));
        } finally {
            connection.close();
        }
        return new OfflineScriptResult(responses);
    }

    public SecureElementConnection.UninstallResult uninstallApplet(AsynchronousUninstallParameters params) {
        guard.ensureUsable();

        try {
            return connection.uninstall(params);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public boolean wipeVault() {
        return connection.removeVault();
    }

    public void setRetryPolicy(int pollIntervalMs, int timeoutMs) {
        this.pollIntervalMs = pollIntervalMs;
        this.timeoutMs = timeoutMs;
    }

    public void waitForConnection(SecureElementConnection connection, int timeout, int delay) {
        while (true) {
            synchronized (connection) {
                if (!connection.isConnectionOpen()) {
                    connection.open();
                    return;
                }
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }

            timeout -= delay;

            if (timeout <= 0) {
                break;
            }
        }

        throw new ApiException(InternalErrorCode.SDK_BUSY, StringDecoder.decodeChars("", '\u00cc', '\u0004'));
    }

}
