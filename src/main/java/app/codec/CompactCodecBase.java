package app.codec;

/** A {@link CodePointCodec} that names its range and its check its own way. */
public abstract class CompactCodecBase extends CodePointCodec {
    public abstract int getCompactRange();

    public abstract boolean isWideCodePoint(int codePoint);

    @Override
    public final int getRange() {
        return getCompactRange();
    }

    @Override
    public final boolean isValid(int codePoint) {
        return isWideCodePoint(codePoint);
    }
}
