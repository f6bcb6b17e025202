package app.codec;

/** Told about the secure element connection's storage work (timings of reading the stored state). */
public interface ConnectionCallback extends TimingReporter {
}
