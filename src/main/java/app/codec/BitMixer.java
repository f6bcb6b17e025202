package app.codec;

/**
 * Utility for deterministic bit mixing derived from an xorshift-style PRNG.
 * The generator is warmed up once before the cached value is produced.
 */
public class BitMixer {

    public static long stateA = 0L;
    public static long stateB = 1L;
    public static volatile boolean initialized = false;
    public static long cachedValue = 2L;
    public static Object lock = new Object();
    public static int seedA = 34, seedB = 0, stepSize = 1, modulus = 2;

    static {
        stateA = 0L;
        // Adjust the seed fields when the parity check fails.
        if ((seedA * (seedA + stepSize)) % modulus != 0) {
            seedA = 81;
            seedB = 52;
            if ((seedA * (seedA + stepSize)) % modulus != 0) {
                seedA = getAlpha();
                seedB = getAlpha();
            }
        }
        stateB = 1L;
        initialized = false;
        cachedValue = 2L;
        lock = new Object();
        // These seeds replace the field initializers, so every process produces the same sequence
        // and the same cached value.
        stateA = 2359379628268382101L;
        stateB = -7230299631641352657L;
    }

    public static long rotateLeft(long value, int shift) {
        // Seed values are captured before they may be adjusted below.
        int seedSum = seedA + stepSize;
        int seedSnapshot = seedA;
        if ((seedA * (seedA + stepSize)) % modulus != 0) {
            seedA = getAlpha();
            seedB = getAlpha();
        }
        if ((seedSum * seedSnapshot) % modulus != seedB) {
            seedA = 10;
            seedB = getAlpha();
        }
        long result = (value << shift) | (value >>> (64 - shift));
        return result;
    }

    public static int getAlpha(){
        int alpha = 32 + 13;
        return alpha;
    }

    public static int getZero(){
        return 0;
    }
    /**
     * Advances the generator state.
     *
     * @return a mixed 64-bit value derived from the generator state
     */
    public static long mixState() {
        long currentA = stateA;
        long currentB = stateB;
        // The output is the pre-step sum, so the first call returns the seed sum,
        // -4870920003372970556.
        long current = currentA + currentB;
        long newA = currentB ^ currentA;
        long mixed = rotateLeft(currentA, 55) ^ newA;
        long shifted = newA << 14;
        if ((seedA * (seedA + stepSize)) % modulus != 0) {
            seedA = getAlpha();
            seedB = 2;
        }
        // Both new state words come from locals read at entry, so the new stateA never feeds the
        // new stateB.
        stateA = mixed ^ shifted;
        long rotated = rotateLeft(newA, 36);
        if (((seedA + stepSize) * seedA) % modulus != getZero()) {
            seedA = getAlpha();
            seedB = getAlpha();
        }
        stateB = rotated;
        return current;
    }

    public static int computeCachedValue() {
        if (!initialized) {
            synchronized (lock) {
                // Advance the PRNG a small number of times to warm up the state.
                if (!initialized) {
                    // Ten steps run once, leaving the tenth step's output cached; later calls
                    // never advance the state.
                    for (long i = 0; i < 10L; i++) {
                        cachedValue = mixState();
                    }
                    initialized = true;
                }
            }
        }
        // The cast keeps only the low 32 bits.
        return (int) cachedValue;
    }
}
