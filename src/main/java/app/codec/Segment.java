package app.codec;

/** An object one applet hands to another through BaseStore.readSegment. */
public interface Segment {
}
