package app.codec;

/** The bytes an applet answered on the channel: response data followed by the status word. */
public final class ChannelResponse {
    private final byte[] data;

    public ChannelResponse(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }
}
