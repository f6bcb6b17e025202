package app.codec;

/** The link to a secure element that hosts applets: install, look up, select and talk to them. */
public interface Transport {
    void installApplet(ApduPayload aid, ApduCallback callback, byte[] data, short offset, byte length);

    ApduPayload lookupAid(byte[] aid, short offset, byte length);

    /** The instance registered for the identifier, or null. */
    Object getApplet(ApduPayload aid);

    ChannelResponse select(ApduPayload aid);

    ChannelResponse transmit(RawApduCommand command);

    void closeChannel();

    void disconnect();

    void setMode(byte mode);
}
