/*
 * Adapts a codec that works in codepoint indices to CodePointCodec. The four final bridges forward
 * each base operation to its named counterpart, so subclasses implement only the named methods and
 * cannot override the base ones.
 */
package app.codec;

/** A {@link CodePointCodec} that names its operations by codepoint index. */
public abstract class CodepointSpace extends CodePointCodec {
    public abstract int getMaxCodepoint();

    public abstract int toIndex(int codepoint);

    public abstract int expandCodepoint(int codepoint);

    public abstract boolean isSingleByteCodepoint(int codepoint);

    @Override
    public final int getRange() {
        return getMaxCodepoint();
    }

    @Override
    public final int compact(int codePoint) {
        return toIndex(codePoint);
    }

    @Override
    public final int expand(int compacted) {
        return expandCodepoint(compacted);
    }

    @Override
    public final boolean isValid(int codePoint) {
        return isSingleByteCodepoint(codePoint);
    }
}
