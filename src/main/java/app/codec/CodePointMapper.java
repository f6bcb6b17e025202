package app.codec;

/** A {@link CodePointCodec} for the supplementary planes, named by plane and surrogate index. */
public abstract class CodePointMapper extends CodePointCodec {
    public abstract int planeSize();

    /** The compact index of a supplementary code point. */
    public abstract int toCompactIndex(int codePoint);

    public abstract int fromCompactIndex(int compactIndex);

    public abstract boolean isSupplementaryCodePoint(int codePoint);

    @Override
    public final int getRange() {
        return planeSize();
    }

    @Override
    public final int compact(int codePoint) {
        return toCompactIndex(codePoint);
    }

    @Override
    public final int expand(int compacted) {
        return fromCompactIndex(compacted);
    }

    @Override
    public final boolean isValid(int codePoint) {
        return isSupplementaryCodePoint(codePoint);
    }
}
