/*
 * Opens applet sessions over a secure element connection. establishSession creates an inner
 * session and calls reSelect at once. reSelect sends an open-session APDU built from the
 * parameters' mode and encoded OID, and the response data become the session's SelectionResult.
 * Every session sends through the shared outer connection and refuses commands once closed.
 */
package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.domain.SelectionResult;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Opens sessions with the applet over a secure element connection on which the applet is selected. */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    public Session establishSession(SessionParameters parameters) throws IOException, SessionException {
        // A new session starts closed, and reSelect either opens it or throws, so establishSession
        // never returns a closed session.
        SeosSession session = new SeosSession();
        session.reSelect(parameters);
        return session;
    }

    private SelectionResult open(SessionParameters parameters) throws IOException, SessionException {
        // Admin parameters carry no OID, so null goes to the factory instead of an encoding.
        byte[] oid = parameters.getOid() == null ? null : parameters.getOid().encode();
        ApduResult result = connection.send(SeosApduFactory.openSessionCommand(parameters.getMode(), oid));
        // A status word outside success becomes a SessionException showing the status in hex. An
        // IOException from send propagates to the caller unchanged.
        if (!result.isValidStatus()) {
            throw new SessionException("session refused, SW " + Integer.toHexString(result.statusCode()));
        }
        return new SelectionResult(parameters.getOid(), result.getData());
    }

    private final class SeosSession implements Session {
        private SelectionResult selection;
        private boolean open;

        @Override
        public <T> CommandResult<T> execute(Command<T> command) {
            if (!open) {
                throw new IllegalStateException("session closed");
            }
            try {
                ApduResult result = connection.send(command.toApdu());
                // Only a valid status word is parsed. Any other status yields a result with the
                // status code and null data, so callers must check the status before reading the
                // data.
                T data = result.isValidStatus() ? command.parse(result.getData()) : null;
                return new CommandResult<>(result.statusCode(), data);
            } catch (IOException e) {
                // execute declares no checked exceptions, so the transport failure is wrapped as
                // UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void reSelect(SessionParameters parameters) throws SessionException {
            try {
                selection = open(parameters);
                open = true;
            } catch (IOException e) {
                // Only a transport failure marks the session closed. A refused status from open
                // propagates as SessionException, leaving both the open flag and the previous
                // selection as they were.
                open = false;
                throw new SessionException("session not opened", e);
            }
        }

        @Override
        public SelectionResult selectionResult() {
            return selection;
        }

        @Override
        public void close() {
            // Only the flag changes; the underlying connection is not closed here.
            open = false;
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }
}
