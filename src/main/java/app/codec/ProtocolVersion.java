package app.codec;

import kotlin.TuplesKt;

public final class ProtocolVersion extends BaseEvent {
    private final int major;
    private final int minor;

    public final int getMajor() {
        return major;
    }

    public final int getMinor() {
        return minor;
    }

    public ProtocolVersion(int major, int minor) {
        super(Event.Type.VERSION,
                TuplesKt.to(StringDecoder.decode("", '\u00fd', '0', '\u0001'), major),
                TuplesKt.to(StringDecoder.decode("", '\u0007', '\u00b2', '\u0001'), minor));
        this.major = major;
        this.minor = minor;
    }
}
