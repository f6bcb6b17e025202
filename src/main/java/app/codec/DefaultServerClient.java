package app.codec;

/** A {@link ServerClient} with the default options: base address from the setting, 30 s timeouts. */
public class DefaultServerClient extends ServerClient {
    public DefaultServerClient() {
        super();
    }
}
