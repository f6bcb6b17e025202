package app.codec;

/**
 * One tier of code points (for example 128..2047) mapped onto a compact index 0..getRange()-1 and back.
 * The other tier classes name these operations their own way and adapt to this one.
 */
public abstract class CodePointCodec {
    /** The number of compact values of the tier. */
    public abstract int getRange();

    public abstract int compact(int codePoint);

    public abstract int expand(int compacted);

    public abstract boolean isValid(int codePoint);
}
