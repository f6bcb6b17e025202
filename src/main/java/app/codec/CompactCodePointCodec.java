/*
 * Maps code point 0 and 128..2047 to 0..1920 by subtracting 127, and maps back the same way; 0
 * maps to itself in both directions.
 */
package app.codec;

/**
 * Codepoint range [128..2047]:
 *   2^11 possible values: 11 bits.
 *   Subtract 128 - 1 = 127: accounting for code point 0 before 128.
 */
public final class CompactCodePointCodec extends CodePointCodec {
    private static final int COMPACT_OFFSET = 127;
    private static final int CODE_POINT_LIMIT = 2048;

    /**
     * 2048 - 127 = 1921 compacted values, 0..1920.
     */
    private static final int COMPACT_RANGE = CODE_POINT_LIMIT - COMPACT_OFFSET;

    @Override
    public int getRange() {
        return COMPACT_RANGE;
    }

    @Override
    public int compact(int codePoint) {
        // Code point 0 is reserved and maps to itself.
        if (codePoint == 0) {
            return 0;
        }
        assert ((codePoint - COMPACT_OFFSET) > 0) : "A compacted codepoint is always expected to be > 0";
        // Unchecked unless assertions are enabled; for example 128 → 1 and 2047 → 1920.
        return codePoint - COMPACT_OFFSET;
    }

    @Override
    public int expand(int codePoint) {
        // The remainder by 1921 wraps any input, so 1921 expands to 0; Java's remainder keeps the
        // sign, so -1 becomes 1920 and expands to 2047.
        int compactedCodePoint = codePoint % COMPACT_RANGE;
        if (compactedCodePoint == 0) {
            return 0;
        }
        if (compactedCodePoint < 0) {
            compactedCodePoint += COMPACT_RANGE;
        }

        int expandedCodePoint = compactedCodePoint + COMPACT_OFFSET;
        assert (expandedCodePoint >= COMPACT_OFFSET) : "An expanded 11-bit code point should be greater than 127";
        return expandedCodePoint;
    }

    @Override
    public boolean isValid(int codePoint) {
        // Accepts 0 or 128..2047.
        return (codePoint >= 0) && (codePoint == 0 || codePoint > COMPACT_OFFSET) && (codePoint < CODE_POINT_LIMIT);
    }
}
