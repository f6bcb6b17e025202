/*
 * Pairs a Seos session with the secure-element connection it runs on. Calls are passed to the
 * inner session only while both this wrapper and the inner session report open; otherwise an
 * ApiException with API_SESSION_CLOSED is thrown. Closing shuts the session and then the
 * connection, and does so only once.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.SessionBase;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagedSession implements SessionBase, Session {
    private static final Logger logger = LoggerFactory.getLogger(ManagedSession.class);
    private final SecureElementConnection connection;
    /**
     * Set true by the constructor and cleared only by close, so a wrapper never reopens.
     */
    private boolean open;
    private final Session session;

    public ManagedSession(SecureElementConnection connection, Session session) {
        this.connection = connection;
        this.session = session;
        this.open = true;
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        checkOpen();
        return this.session.execute(command);
    }

    @Override
    public void reSelect(SessionParameters sessionParameters) throws SessionException {
        checkOpen();
        this.session.reSelect(sessionParameters);
    }

    @Override
    public SelectionResult selectionResult() {
        checkOpen();
        return this.session.selectionResult();
    }

    @Override
    public void close() {
        // The flag is cleared before anything is closed, so a repeated call does nothing. If
        // session.close throws, the connection stays open and a later close will not retry it.
        if (this.open) {
            this.open = false;
            this.session.close();
            this.connection.close();
        }
    }

    @Override
    public boolean isOpen() {
        return isSessionOpen();
    }

    @Override
    public boolean isSessionOpen() {
        // If the inner session closes on its own, this reports closed even though the connection
        // has not been closed.
        return this.open && this.session.isOpen();
    }

    private void checkOpen() {
        if (!isSessionOpen()) {
            throw new ApiException(InternalErrorCode.API_SESSION_CLOSED);
        }
    }
}
