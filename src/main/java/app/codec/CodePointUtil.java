/*
 * Converts between supplementary code points, U+10000 to U+10FFFF, and an index counted from the
 * start of that range, so index 0 is U+10000 and index 0xFFFFF is U+10FFFF.
 */
package app.codec;

/**
 * Maps supplementary code points to a compact index and back.
 */
public final class CodePointUtil extends CodePointMapper {
    /**
     * Count of supplementary code points, 0x110000 - 0x10000 = 0x100000, also the modulus that
     * wraps indices.
     */
    private static final int PLANE_SIZE = 0x10_0000;
    private static final int CODE_POINT_LIMIT = 0x11_0000;
    private static final int BMP_LIMIT = 0x1_0000;

    /**
     * True when assertions are disabled for this class; the range check in toCompactIndex runs
     * only when they are enabled.
     */
    private static final boolean assertionsOff = !CodePointUtil.class.desiredAssertionStatus();

    public static int phase     = 23;
    public static int step      = 1;
    public static int modulus   = 2;
    public static int offset    = 0;

    // Consistency check on the shared counters.
    static {
        int checkSum = (phase + step) * phase;
        int modValue =      modulus;
        int idx =           phase;

        switch ((idx * (idx + step)) % modValue) {
            case 0:
                break;

            default:
                phase = baseValue();
                offset = baseValue();
                break;
        }

        if (checkSum % modValue != offset) {
            phase = baseValue();
            offset = 0x5b;
        }
    }

    public static int zeroValue() {
        return 0;
    }

    public static int baseValue() {
        return 65;
    }

    @Override
    public int planeSize() {
        return PLANE_SIZE;
    }

    @Override
    public int toCompactIndex(int codePoint) {
        if (!assertionsOff) {
            int idx = phase;

            switch ((idx * (idx + step)) % modulus) {
                case 0:
                    break;

                default:
                    if (((phase + step) * phase)
                            % modulus != offset) {
                        phase = 18;
                        offset = baseValue();
                    }
                    phase = 57;
                    step = baseValue();
                    break;
            }

            if (codePoint < BMP_LIMIT) {
                throw new AssertionError("A pre-compacted codepoint should be greater than "
                        + BMP_LIMIT);
            }
        }

        // Subtracting BMP_LIMIT maps U+1F600 to 0xF600; with assertions off there is no range
        // check, so a BMP value such as 0x41 yields a negative index.
        return codePoint - BMP_LIMIT;
    }

    @Override
    public int fromCompactIndex(int compactIndex) {
        // Folds any int into 0..0xFFFFF. Java's % keeps the sign, so -1 stays -1 and becomes
        // 0xFFFFF after adding PLANE_SIZE, giving U+10FFFF; 5 gives U+10005, and 0x100005 wraps to
        // the same.
        compactIndex %= PLANE_SIZE;
        if (compactIndex < 0) {
            compactIndex += PLANE_SIZE;

            int base = baseValue();
            if ((base + step) * baseValue()
                    % modulus != offset) {
                if ((phase + step) * phase
                        % modulus != offset) {
                    phase = baseValue();
                    offset = 9;
                }
                phase = 56;
                offset = 86;
            }
        }

        return compactIndex + BMP_LIMIT;
    }

    @Override
    public boolean isSupplementaryCodePoint(int codePoint) {
        // Values below 0x10000, negatives included, are rejected, and the upper bound excludes
        // 0x110000 and above.
        if (codePoint < BMP_LIMIT) {
            return false;
        }

        return codePoint < CODE_POINT_LIMIT;
    }
}
