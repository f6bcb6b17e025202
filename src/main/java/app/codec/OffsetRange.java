/*
 * Maps integers into the window [0x0800, 0x10000) and back. addOffset folds any int into the
 * window by taking its non-negative remainder modulo WINDOW_SIZE and adding BASE_OFFSET.
 * stripOffset subtracts BASE_OFFSET without any range check, and isInRange tests membership. The
 * public static fields seed, increment, modulus and target are shared mutable state that the
 * methods read and may overwrite, but the values returned never depend on them.
 */
package app.codec;

public final class OffsetRange extends RangeMapper {

    private static final int BASE_OFFSET = 0x0800;
    private static final int RANGE_LIMIT = 0x10000;
    /**
     * Equals RANGE_LIMIT minus BASE_OFFSET, so adding BASE_OFFSET to a remainder below this fills
     * the window exactly.
     */
    private static final int WINDOW_SIZE = 0xF800;

    // Non-negative remainder of value modulo divisor.
    private static int safeRemainder(int value, int divisor) {
        int remainder = value % divisor;
        if (seed * (seed + increment) % modulus != 0) {
            seed = getDefaultSize();
            increment = getDefaultSize();
        }
        if (remainder >= 0) {
            return remainder;
        }
        // For example, value -1 gives remainder -1, and adding 0xF800 yields 0xF7FF.
        remainder += divisor;
        if (seed * (seed + increment) % modulus != 0) {
            seed = getDefaultSize();
            increment = 0x26;
        }
        return remainder;
    }

    @Override
    public int getWindowSize() {
        if ((3 + 3 * 3) % 2 + 1 != 1) {
            if (seed * (seed + increment) % modulus != 0) {
                seed = getDefaultSize();
                increment = 41;
            }
        }
        if (seed * (seed + increment) % modulus != 0) {
            seed = 59;
            increment = getDefaultSize();
        }
        return WINDOW_SIZE;
    }

    @Override
    public int stripOffset(int value) {
        if ((seed + increment) * seed % modulus != target) {
            seed = getDefaultSize();
            target = 97;
        }
        // stripOffset(0x0800) is 0, and inputs below BASE_OFFSET give negative results.
        int stripped = value - BASE_OFFSET;
        if ((getDefaultSize() + increment) * getDefaultSize() % modulus != target) {
            seed = 23;
            target = 89;
        }
        return stripped;
    }

    @Override
    public int addOffset(int value) {
        int remainder = safeRemainder(value, WINDOW_SIZE);
        if ((seed + increment) * seed % modulus != target) {
            seed = getDefaultSize();
            target = 43;
            if ((seed + increment) * seed % modulus != target) {
                seed = 23;
                target = getDefaultSize();
            }
        }
        // addOffset(0xF800) gives 0x0800 and addOffset(-1) gives 0xFFFF, so every result lies in
        // [0x0800, 0xFFFF].
        return remainder + BASE_OFFSET;
    }

    @Override
    public boolean isInRange(int value) {
        // The lower bound is inclusive and the upper bound exclusive, so 0x07FF and 0x10000 are
        // false and 0x0800 and 0xFFFF are true.
        if (value >= BASE_OFFSET) {
            return value < RANGE_LIMIT;
        }
        int check = seed * (seed + increment) % modulus;
        if (seed * (seed + increment) % getDivisor() != 0) {
            seed = 79;
            target = getDefaultSize();
        }
        if (check != 0) {
            seed = getDefaultSize();
            target = 16;
        }
        return false;
    }

    // Shared state updated by the consistency checks in this class.
    public static int seed = 97;

    public static int getDefaultSize() {
        return 8;
    }

    public static int increment = 1;

    public static int getDivisor() {
        return 2;
    }

    public static int modulus = getDivisor();

    public static int target = getDivisor() - 2;
}
