package app.codec;

import java.net.HttpURLConnection;

/** Status code and body of one server answer. */
public class ServerResponse {
    private final int statusCode;
    private final String body;

    public ServerResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    /** A successful answer with content carries the next command; 204 (No Content) means none is left. */
    public boolean hasCommand() {
        return isSuccessful() && statusCode != HttpURLConnection.HTTP_NO_CONTENT
                && body != null && !body.trim().isEmpty();
    }
}
