/*
 * Opens an admin session on the secure element, reads the ADF named by the OID and checks the
 * result, closing the session even when the read or the check fails. It then posts a JSON object
 * with externalId, oid and the data as hex to the given URL, and throws IOException for any HTTP
 * status outside 200–299.
 */
package app.codec;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads one key's data back from the applet and posts it to the key's readback address. */
public class KeyReadbackSender {
    private final SecureElementSessionManager sessions;
    private final String externalId;
    private final String oid;

    public KeyReadbackSender(SecureElementSessionManager sessions, String externalId, String oid) {
        this.sessions = sessions;
        this.externalId = externalId;
        this.oid = oid;
    }

    public void send(String url) throws Exception {
        byte[] data;
        Session session = sessions.openSession(SessionParameters.admin());
        try {
            CommandResult<byte[]> result = session.execute(Commands.readAdf(new Oid(oid)));
            ResponseChecker.checkResponse(result, "readback");
            // Data is kept only after checkResponse accepts the result, and the session is closed
            // before any network work starts.
            data = result.responseData();
        } finally {
            session.close();
        }
        JsonObject body = new JsonObject();
        body.addProperty("externalId", externalId);
        body.addProperty("oid", oid);
        body.addProperty("data", HexUtils.toHex(data));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = http.getResponseCode();
            // Integer division groups the status codes: 204 / 100 is 2 and passes, 302 / 100 is 3
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("readback refused with HTTP " + code);
            }
        } finally {
            // Runs whether the write or the status check failed, so the connection is released on
            // every path.
            http.disconnect();
        }
    }
}
