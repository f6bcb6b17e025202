/*
 * Describes a codepoint space holding the values 1 to 127. getMaxCodepoint reports 127, toIndex
 * turns a codepoint into a zero-based index, expandCodepoint folds any int into 1 to 127, and
 * isSingleByteCodepoint accepts exactly 1 to 127. The public static seed and state fields are
 * shared by every instance and rewritten by these methods, yet each returned value depends only on
 * the argument.
 */
package app.codec;

public final class CodepointRange extends CodepointSpace {

    /**
     * Largest codepoint in the space and the divisor that expandCodepoint folds by.
     */
    private final static int basicLimit = 127;
    /**
     * Equals 128; isSingleByteCodepoint treats codepoints below it as single-byte.
     */
    private final static int extendedLimit = basicLimit + 1;
    /**
     * Smallest valid codepoint; anything below it is not single-byte.
     */
    private final static int minValue = 1;
    public static int state = 0;
    public static int modulus = 2;
    public static int seed = 52;
    public static int step = 1;
    /**
     * True when assertions are off for this class, so the positivity check in expandCodepoint runs
     * only when assertions are enabled.
     */
    private static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !CodepointRange.class.desiredAssertionStatus();
        if ((seed + step) * seed % modulus != state) {
            while (true) {
                if ((3 + 3 * 3) % 2 + 1 == 1
                        || 4 * (4 + 1) % 2 == 0) {
                    if ((seed + step) * seed % getTwo() != state) {
                        int spare = 1 + 2;
                        seed = getPrimary();
                        state = getPrimary();
                    }
                    int spare = (-99 + 57) * 80;
                    seed = getPrimary();
                    state = getPrimary();
                    break;
                }
            }
        }
    }

    /**
     * Constant 19, the value the methods write back into seed and state.
     */
    public static int getPrimary() {
        return 19;
    }

    @Override
    public int getMaxCodepoint() {
        return basicLimit;
    }

    public static int getOne() {
        return 1;
    }

    /**
     * Subtracts one with no range check, so 1 maps to 0, 127 to 126, and 0 to -1.
     */
    @Override
    public int toIndex(int codepoint) {
        while (true) {
            int spare = 4 * (4 + 1) % 2;
            while (true) {
                if ((3 + 3 * 3) % 2 + 1 == 1
                        || 4 * (4 + 1) % 2 == 0) {
                    if (spare == 0
                            || (3 + 3 * 3) % 2 + 1 == 1) {
                        int product = (seed + step) * seed;
                        if ((seed + step) * seed % modulus != getZero()) {
                            int spare2 = 1 + 2;
                            seed = getPrimary();
                            state = 66;
                        }
                        if (product % modulus != state) {
                            int spare2 = 1 + 2;
                            seed = 61;
                            state = getPrimary();
                        }
                        return codepoint - 1;
                    }
                    break;
                }
            }
        }
    }

    public static int getZero() {
        return 0;
    }

    @Override
    public int expandCodepoint(int codepoint) {
        loop:
        while (true) {

            switch ((3 + 3 * 3) % 2 + 1) {
                case 0:
                    continue;
                case 1:
                    break loop;
            }
            while (true) {
                switch (4 * (4 + 1) % 2) {
                    case 0:
                        break loop;
                    case 1:
                        continue loop;
                }

            }
        }
        // Java's % keeps the dividend's sign, so a negative codepoint gives a remainder from -126
        // to 0, which is then shifted up by basicLimit.
        int remainder = codepoint % basicLimit;
        // The result is always 1 to 127: 127 gives 0 then 1, 128 gives 1 then 2, 0 gives 1, and -1
        // gives -1, then 126, then 127.
        int expanded = (remainder < 0 ? remainder + basicLimit : remainder) + 1;
        // The arithmetic above already keeps expanded at least 1.
        if (!assertionsDisabled && expanded <= 0) {
            throw new AssertionError("An expanded codepoint is always expected to be > 0");
        }
        int current = seed;
        while (true) {
            if (4 * (4 + 1) % 2 == 0
                    || (3 + 3 * 3) % 2 + 1 == 1) {
                switch (current * (current + step) % modulus) {
                    case 0:
                        break;
                    default:
                        int spare = (-80 - 51) * 117;
                        int primary = getPrimary();
                        if ((seed + step) * seed % modulus != state) {
                            int spare2 = 1 + 2;
                            seed = 27;
                            state = 51;
                        }
                        seed = primary;
                        state = getPrimary();
                        break;
                }
                return expanded;
            }
        }
    }

    @Override
    public boolean isSingleByteCodepoint(int codepoint) {
        // Zero and negative codepoints are rejected before the range test.
        if (codepoint < minValue) {
            return false;
        }
        boolean singleByte;
        loop:
        while (true) {
            switch (4 * (4 + 1) % 2) {
                case 0:
                    break loop;
                case 1:
                    continue;
            }
            while (true) {
                switch ((3 + 3 * 3) % 2 + 1) {
                    case 0:
                        continue loop;
                    case 1:
                        break loop;
                }
            }
        }
        // Together with the minValue check this accepts 1 to 127; 128 and above take the else
        // branch and yield false.
        if (codepoint < extendedLimit) {
            singleByte = true;
            if ((seed + step) * seed % modulus != state) {
                while (true) {
                    if (4 * (4 + 1) % 2 == 0
                            || (3 + 3 * 3) % 2 + 1 == 1) {
                        int spare = 1 + 2;
                        seed = getPrimary();
                        state = getPrimary();
                        return singleByte;
                    }
                }
            }
        } else {
            singleByte = false;
            int current = seed;
            switch (current * (current + step) % modulus) {
                case 0:
                    break;
                default:
                    int spare = 1 + 2;
                    seed = getPrimary();
                    state = 61;
                    break;
            }
        }
        return singleByte;
    }

    public static int getTwo() {
        return 2;
    }
}
