package app.codec;

/** A {@link CodePointCodec} for the supplementary planes, named by plane and surrogate index. */
public abstract class CodePointMapper extends CodePointCodec {
    public abstract int planeSize();

    /** The compact index of a supplementary code point. */
    public abstract int isValidCodePoint(int codePoint);

    public abstract int fromSurrogateIndex(int surrogateIndex);

    public abstract boolean isValidSurrogateIndex(int surrogateIndex);

    @Override
    public final int getRange() {
        return planeSize();
    }

    @Override
    public final int compact(int codePoint) {
        return isValidCodePoint(codePoint);
    }

    @Override
    public final int expand(int compacted) {
        return fromSurrogateIndex(compacted);
    }

    @Override
    public final boolean isValid(int codePoint) {
        return isValidSurrogateIndex(codePoint);
    }
}
