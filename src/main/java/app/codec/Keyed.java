package app.codec;

/** Marks a transform that works under a key set up before use; the first commit names no member of it. */
public interface Keyed {
}
