/*
 * Sends one JSON request per call over HttpURLConnection and returns the status and body as a
 * ServerResponse. send resolves the path, writes an optional UTF-8 body, reads the answer and
 * always disconnects. request wraps the same call in a Callable. HTTP error statuses come back as
 * responses; only transport or argument errors throw CommunicationException.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * The library's HTTP client for the setup and statistics servers. A path that is not a full URL is resolved
 * against the base address, which comes from the system property {@link #BASE_URL_SETTING}.
 */
public class ServerClient {
    public static final String BASE_URL_SETTING = "app.codec.server.url";

    /** A request kind with the HTTP method it is sent with. */
    public enum Method {
        GET("GET"),
        INVITATION_REQUEST("POST"),
        SETUP_ACKNOWLEDGE("PUT");

        private final String httpMethod;

        Method(String httpMethod) {
            this.httpMethod = httpMethod;
        }

        public String getHttpMethod() {
            return httpMethod;
        }
    }

    /** Turns a stored {@link Method} name back into the method. */
    public static final class Encoding {
        private Encoding() {
        }

        public static Method decode(String name) {
            // valueOf takes the constant name, not the verb, so INVITATION_REQUEST decodes while
            // POST throws IllegalArgumentException. A null name gives null.
            return name == null ? null : Method.valueOf(name);
        }
    }

    private final String baseUrl;
    private final int timeoutMillis;

    public ServerClient(String baseUrl, int timeoutMillis) {
        this.baseUrl = baseUrl;
        this.timeoutMillis = timeoutMillis;
    }

    public ServerClient() {
        // Without the property the base is empty, so a relative path stays relative and the URL
        // constructor fails. send reports that failure as CommunicationException. The 30000 ms
        // serve as both the connect and the read timeout.
        this(System.getProperty(BASE_URL_SETTING, ""), 30000);
    }

    String resolve(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return baseUrl + path;
    }

    public ServerResponse send(String path, String body, Method method) throws CommunicationException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(path)).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(method.getHttpMethod());
            connection.setRequestProperty("Accept", "application/json");
            // Without a body nothing is written and no content type is set. With a body, the exact
            // byte length is fixed, so it is streamed rather than buffered.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; readAll
            // turns that into an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ServerResponse(status, readAll(in));
        } catch (IOException | IllegalArgumentException e) {
            // The message names the enum constant, not the HTTP verb, together with the unresolved
            // path.
            throw new CommunicationException(method + " " + path + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A request to run later, e.g. from a background task. */
    public Callable<ServerResponse> request(final String url, final Method method) {
        // No body is sent, and each call of the Callable makes a new request.
        return () -> send(url, null, method);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops once read returns 0 or -1. try-with-resources closes the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
