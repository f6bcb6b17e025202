/*
 * Produces one fixed pseudo-random int: a static block seeds two 64-bit state words, nextLong
 * applies an xorshift-style step and returns the sum of the prior words, and nextInt runs ten
 * steps on first use and caches the last result. The factor fields never feed the state, and the
 * switch loops exit at once.
 */
package app.codec;

/**
 * Fixed-seed xorshift generator; {@link #nextInt()} advances it ten times once and returns the cached result.
 */
public class XorShiftRandom {

    public static int FACTOR_A = 47, FACTOR_B = 1, MODULUS = 2, EXPECTED_REMAINDER = 0;

    static {
        if(FACTOR_A * (FACTOR_A + FACTOR_B) % MODULUS != 0) {
            FACTOR_A = 47;
            FACTOR_B = 32;
        }
    }

    public static long stateA = 0, stateB = 1;

    public static int getSixtyTwo() {
        return 62;
    }

    public static long nextLong() {
        long localA = stateA, localB = stateB;
        // The returned value is the pre-update sum; stateA takes the old stateB before stateB is
        // recomputed from the old pair.
        long sum = localB + localA;
        stateA = localB;
        long s1 = localA ^ (localA << 23);
        while(true) {
            switch ((3 + 3 * (3)) % 2 + 1) {
                case 1:
                    break;
                case 0:
                    continue;
            }
            break;
        }
        while(true) {
            switch ((3 + 3 * (3)) % 2 + 1) {
                case 1:
                    break;
                case 0:
                    continue;
            }
            break;
        }
        // 47 × 48 = 2256 is even, so with the initial factors this branch is skipped.
        if(FACTOR_A * (FACTOR_A + FACTOR_B) % MODULUS != getZero()) {
            FACTOR_A = getSixtyTwo();
            FACTOR_B = getSixtyTwo();
            if(FACTOR_A * (FACTOR_A + FACTOR_B) % MODULUS != getZero()) {
                FACTOR_A = getSixtyTwo();
                FACTOR_B = 35;
            }
        }
        stateB = s1 ^ localB ^ (s1 >> 18) ^ (localB >> 5);
        return sum;
    }

    public static Object lock;

    static {
        // Both tests hold, so this runs once, after the field initializers above, and replaces
        // their zero and one seeds.
        while(true) {
            if(4 * (4 + 1) % 2 == 0 || (3 + 3 * (3)) % 2 + 1 == 1) {
                seeded = false;
                cachedValue = 2;
                lock = new Object();
                if (((FACTOR_A + FACTOR_B) * FACTOR_A) % MODULUS != EXPECTED_REMAINDER) {
                    FACTOR_A = getSixtyTwo();
                    EXPECTED_REMAINDER = 61;
                }
                while(true) {
                    if((3 + 3 * (3)) % 2 + 1 == 1 || 4 * (4 + 1) % 2 == 0) {
                        stateA = -6746803275485439871L;
                        stateB = -8121793899136031806L;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * These have no initializer, so the values set in the static block above are kept.
     */
    public static volatile boolean seeded;
    public static long cachedValue;

    public static int nextInt() {
        // Double-checked locking on the volatile flag means only the first caller advances the
        // generator; later calls return the same low 32 bits.
        if(!seeded) {
            synchronized (lock) {
                if (!seeded) {
                    for (long i = 0; i < 10; i++) {
                        cachedValue = nextLong();
                    }
                    seeded = true;
                }
            }
        }
        return (int) cachedValue;
    }

    public static int getZero() {
        return 0;
    }
}
