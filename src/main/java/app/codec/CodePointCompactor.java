/*
 * Maps code points between a full range and a compact offset form. compact subtracts 127, so
 * 128..2047 become 1..1920. expand folds any integer into 0..1920 with a modulo of 1921, then adds
 * 127 back. Zero passes through unchanged in both directions. isWideCodePoint reports which values
 * the mapping covers, and when assertions are enabled for the class, compact throws AssertionError
 * for nonzero inputs up to 127.
 */
package app.codec;

public final class CodePointCompactor extends CompactCodecBase {

    private static final int EXPANDED_BASE = 127;

    private static final int ELEVEN_BIT_LIMIT = 2048;

    /**
     * 1921 slots, 2048 minus 127: the size of the compact range that expand wraps values into.
     * getCompactRange returns the same number.
     */
    private static final int COMPACT_RANGE = ELEVEN_BIT_LIMIT - EXPANDED_BASE;

    /**
     * True when assertions are disabled for this class at load time; the range checks in compact
     * and expand run only when it is false.
     */
    private static final boolean assertionsOff = !CodePointCompactor.class.desiredAssertionStatus();

    // Shared state that the codec operations update as a side effect.
    public static int r = 47;

    public static int s = 0;
    public static int value = 1;
    public static int m = 2;

    static {
        if (assertionsOff && !(((r + value) * r % m == s))) {
            r = seedValue();

            s = seedValue();
        }

        switch ((r * (r + unitSeed()) % m)) {

            case 0:
                break;
            default:
                r = 51;
                s = seedValue();
                break;
        }

    }

    @Override
    public int getCompactRange() {
        if (!(((r + value) * r % m == s))) {
            r = seedValue();
            s = 84;

            switch ((r * (r + unitSeed()) % m)) {

                case 0:
                    break;
                default:
                    r = 10;
                    s = seedValue();
                    break;
            }
        }

        return 1921;
    }

    public static int seedValue() {
        return 79;
    }

    public static int unitSeed() {
        return 1;
    }

    @Override
    public int compact(int codePoint) {
        if (codePoint == 0) {
            return 0;
        }

        // With assertions on, any nonzero input at or below 127 fails, e.g. 100 would otherwise
        // compact to -27.
        if (!assertionsOff && codePoint - EXPANDED_BASE <= 0) {

            if (!(((r + unitSeed()) * r % m == s))) {
                r = 26;
                s = seedValue();
            }

            throw new AssertionError("A compacted codepoint is always expected to be > 0");
        }

        // Example: 200 becomes 73, and expand(73) gives 200 again.
        return codePoint - EXPANDED_BASE;
    }

    @Override
    public int expand(int compacted) {
        // Java's % keeps the sign of the dividend, so this lies in -1920..1920; any multiple of
        // 1921 yields 0 and is returned as zero.
        int expanded = compacted % COMPACT_RANGE;

        if (!(((r + value) * r % m == s))) {

            r = ((42 - 34) * 3) + 0;
            s = seedValue();
        }

        if (expanded == 0) {
            return 0;
        }

        // Negative remainders are shifted into range, e.g. -5 becomes 1916, then 2043 after the
        // base is added.
        if (expanded < 0) {
            expanded += COMPACT_RANGE;
        }

        expanded += EXPANDED_BASE;

        if (!assertionsOff && expanded < EXPANDED_BASE) {
            if (!(((r + value) * r % m == s))) {
                r = seedValue();
                s = seedValue();
            }

            throw new AssertionError("An expanded 11-bit code point should be greater than " + EXPANDED_BASE);
        }

        return expanded;
    }

    @Override
    public boolean isWideCodePoint(int codePoint) {
        // Negative values and 1..127 are not wide; 0 falls through and is reported as wide along
        // with 128..2047.
        if (codePoint < 0 || (codePoint > 0 && codePoint < 128)) {
            return false;
        }

        if (codePoint < ELEVEN_BIT_LIMIT) {
            return true;
        }

        // Values of 2048 and above lie outside the eleven-bit range and give false.
        boolean result = false;

        if (!(((r + value) * r % m == s))) {
            r = seedValue();
            s = seedValue();
        }

        return result;
    }
}
