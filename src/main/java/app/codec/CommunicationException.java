package app.codec;

/** The server could not be reached or the exchange broke off. */
public class CommunicationException extends Exception {
    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
