/*
 * Maps the CodePointCodec operations onto window terms. The final overrides forward range,
 * compact, expand and the validity check to the four abstract methods, so subclasses implement
 * only those and cannot change the forwarding.
 */
package app.codec;

/** A {@link CodePointCodec} that names its operations as an offset window. */
public abstract class RangeMapper extends CodePointCodec {
    public abstract int getWindowSize();

    public abstract int stripOffset(int value);

    public abstract int addOffset(int value);

    public abstract boolean isInRange(int value);

    @Override
    public final int getRange() {
        return getWindowSize();
    }

    @Override
    public final int compact(int codePoint) {
        return stripOffset(codePoint);
    }

    @Override
    public final int expand(int compacted) {
        return addOffset(compacted);
    }

    @Override
    public final boolean isValid(int codePoint) {
        return isInRange(codePoint);
    }
}
