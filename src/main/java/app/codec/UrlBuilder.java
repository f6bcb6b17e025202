package app.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Addresses of the setup server's invitation resources. */
public final class UrlBuilder {
    private UrlBuilder() {
    }

    /** Where the invitation with this code is redeemed. */
    public static String seosUrl(String serverUrl, String invitationCode) {
        return trim(serverUrl) + "/invitations/" + encode(invitationCode);
    }

    /** Where the command {@code commandId} of the invitation is acknowledged. */
    public static String invitationUrl(String serverUrl, String invitationCode, String commandId, String secret) {
        String url = seosUrl(serverUrl, invitationCode) + "/commands/" + encode(commandId);
        return secret == null ? url : url + "?secret=" + encode(secret);
    }

    private static String trim(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String encode(String part) {
        try {
            return URLEncoder.encode(String.valueOf(part), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
