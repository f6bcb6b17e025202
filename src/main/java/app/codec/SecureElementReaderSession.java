/*
 * Wraps a secure element connection as a reader session. The constructor selects the applet,
 * process forwards each APDU, and close ends the connection at most once. The session counts as
 * open only while both its flag and the connection say so.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;
import java.io.UncheckedIOException;

/** A reader's session on the secure element: the applet named by the mobile id is selected, then APDUs pass through. */
public class SecureElementReaderSession implements ReaderSession {
    private final SecureElementConnection connection;
    private final boolean omdPersonalized;
    private boolean open;

    public SecureElementReaderSession(SecureElementConnection connection, byte[] mobileId, boolean omdPersonalized)
            throws IOException {
        this.connection = connection;
        this.omdPersonalized = omdPersonalized;
        ApduResult selected = connection.select(mobileId, true);
        // On a failing status the connection is closed before the throw, because no session object
        // comes back that could close it.
        if (!selected.isValidStatus()) {
            connection.close();
            throw new IOException("applet not selected, SW " + Integer.toHexString(selected.statusCode()));
        }
        this.open = true;
    }

    public boolean isOmdPersonalized() {
        return omdPersonalized;
    }

    @Override
    public ApduResult process(ApduCommand command) {
        try {
            return connection.send(command);
        } catch (IOException e) {
            // The IOException is passed on unchecked, with the original kept as its cause.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // The flag is cleared first, so later calls do nothing.
        if (open) {
            open = false;
            connection.close();
        }
    }

    @Override
    public boolean isSessionOpen() {
        return open && connection.isConnectionOpen();
    }
}
