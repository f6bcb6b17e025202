package app.codec;

import kotlin.TuplesKt;

public final class StoreTimingEvent extends BaseEvent {
    private final int duration;
    private final int commitDuration;

    public final int getDuration() {
        return duration;
    }

    public final int getCommitDuration() {
        return commitDuration;
    }

    public StoreTimingEvent(int duration, int commitDuration) {
        super(Event.Type.VERSION,
                TuplesKt.to(StringDecoder.decode("", '\u00fd', '0', '\u0001'), duration),
                TuplesKt.to(StringDecoder.decode("", '\u0007', '\u00b2', '\u0001'), commitDuration));
        this.duration = duration;
        this.commitDuration = commitDuration;
    }
}
