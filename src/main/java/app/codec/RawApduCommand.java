package app.codec;

/** A command APDU as raw bytes, as sent on the channel. */
public final class RawApduCommand {
    private final byte[] bytes;

    public RawApduCommand(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
