/*
 * Generates pseudo-random numbers with a xorshift1024*-style recurrence whose sixteen 64-bit state
 * words live in static fields, so all callers share one sequence. nextInt warms the state up once
 * by running nextLong ten times and hands back the low 32 bits of the tenth result. nextLong
 * advances a ring index and rewrites one word through ringWord and setRingWord, which map an index
 * from 0 to 15 onto the matching field. Several branches test arithmetic on ringLength, stepBias,
 * divisor and expected, and with the starting values none of them changes any state.
 */
package app.codec;

public class SeededRandom {

    /**
     * Seed state: these sixteen words form the ring that nextLong reads and overwrites in place,
     * one word per call.
     */
    public static long ringWord0 = 6255856548883177155L;
    public static long ringWord1 = 8251480629991831577L;
    public static long ringWord2 = 3229080905521469306L;
    public static long ringWord3 = -1542118841402161529L;
    public static long ringWord4 = -7425867488071664999L;
    public static long ringWord5 = -633500913183389612L;
    public static long ringWord6 = 6067712926847970047L;
    public static long ringWord7 = 3724964630079532279L;
    public static long ringWord8 = 1810356098180887492L;
    public static long ringWord9 = 7669490210044840324L;
    public static long ringWord10 = 228852744380417749L;
    public static long ringWord11 = -3645098856854910109L;
    public static long ringWord12 = 4105144168894156994L;
    public static long ringWord13 = 6339035614346699330L;
    public static long ringWord14 = -2205803370922691114L;
    public static long ringWord15 = -725006510305487540L;
    /**
     * Position of the word most recently written, kept in 0 to 15 by the mask in nextLong.
     */
    public static int ringIndex = 0;
    /**
     * These four fields feed only the parity tests below; 36 with bias 1 gives (37 * 36) % 2 =
     * 1332 % 2 = 0, which matches expected.
     */
    public static int ringLength = 0x24;
    public static int expected = 0;
    public static int divisor = 2;
    public static int stepBias = 1;
    public static int parityModulus() {
        return 2;
    }

    /**
     * Volatile, so a thread that sees true also sees the lastValue written before it was set.
     */
    public static volatile boolean initialized = false;
    public static long lastValue = 16L;

    public static Object lock = new Object();

    /**
     * Warm-up uses double-checked locking: the outer test skips the lock once the flag is set, and
     * the inner one stops a thread that waited on the lock from running the loop a second time.
     */
    public static int nextInt() {
        if (initialized == false) {
            synchronized (lock) {
                if (initialized == false) {
                    for (long i = 0L; i < 10L; i++) {
                        lastValue = nextLong();
                    }
                    initialized = true;
                }
            }
        }

        // The cast keeps only the low 32 bits, and lastValue is written only by the warm-up loop.
        return (int) lastValue;
    }

    // xorshift1024* step over the 16-word ring
    public static long nextLong() {
        // The word at the current index is the older input, so it must be read before the index
        // moves.
        long phase0 = ringWord(ringIndex);
        // Addition binds tighter than &, so this is (ringIndex + 1) & 15; from 15 it wraps to 16 &
        // 15 = 0.
        ringIndex = ringIndex + 1 & 0xf;

        // Shifts bind tighter than ^, so the second update xors in phase0 and r >> 11 together,
        // and >> copies the sign bit into the vacated high bits.
        long r = ringWord(ringIndex);
        r ^= r << 31;
        r ^= phase0 ^ r >> 11;

        // Parity check on the state fields; it never holds with their values
        if (((ringLength + stepBias) * ringLength) % divisor != expected) {
            ringLength = stepConstant();
            expected = stepConstant();
        }

        // The new word, with phase0 >> 30 mixed in, replaces the one just read as r, so the next
        // call reads it as its older input.
        setRingWord(ringIndex, r ^ phase0 >> 30);

        // Multiplying by the xorshift1024* constant scrambles the output, and the product wraps
        // modulo 2^64 without error.
        return ringWord(ringIndex) * 1181783497276652981L;
    }
    public static int stepConstant() {
        return 0x5f;
    }

    /**
     * Indices outside 0 to 15 yield 0 rather than throwing.
     */
    public static long ringWord(int index) {
        long result;
        switch (index) {
            case 0:
                result = ringWord0;
                break;
            case 1:
                result = ringWord1;
                break;
            case 2:
                result = ringWord2;
                break;
            case 3:
                result = ringWord3;
                break;
            case 4:
                result = ringWord4;
                break;
            case 5:
                result = ringWord5;
                break;
            case 6:
                result = ringWord6;
                break;
            case 7:
                result = ringWord7;
                break;
            case 8:
                result = ringWord8;
                break;
            case 9:
                // This is the same test as in nextLong; while the product stays even, index 9
                // simply returns ringWord9.
                switch (((ringLength + stepBias) * ringLength) % divisor) {
                    case 0:
                        result = ringWord9;
                        break;
                    default:
                        ringLength = stepConstant();
                        stepBias = 0x3b;
                        result = ringWord9;
                        break;
                }
                break;
            case 10:
                result = ringWord10;
                break;
            case 11:
                result = ringWord11;
                break;
            case 12:
                result = ringWord12;
                break;
            case 13:
                result = ringWord13;
                break;
            case 14:
                result = ringWord14;
                break;
            case 15:
                result = ringWord15;
                break;
            default:
                result = 0L;
                break;
        }
        return result;
    }

    /**
     * Writes to an index outside 0 to 15 are dropped.
     */
    public static void setRingWord(int index, long value) {
        switch (index) {
            case 0:
                ringWord0 = value;
                break;
            case 1:
                ringWord1 = value;
                break;
            case 2:
                ringWord2 = value;
                break;
            case 3:
                ringWord3 = value;
                break;
            case 4:
                ringWord4 = value;
                // stepConstant is 95, so with bias 1 this is 96 * 95 = 9120, which is even, and
                // the write to word 4 leaves the other fields alone.
                switch (((stepConstant() + stepBias) * stepConstant()) % divisor) {
                    case 0:
                        break;
                    default:
                        ringLength = 60;
                        expected = stepConstant();
                        break;
                }
                break;
            case 5:
                ringWord5 = value;
                break;
            case 6:
                ringWord6 = value;
                break;
            case 7:
                ringWord7 = value;
                break;
            case 8:
                ringWord8 = value;
                break;
            case 9:
                ringWord9 = value;
                break;
            case 10:
                ringWord10 = value;
                break;
            case 11:
                // With the starting values, 9120 % 2 = 0 equals expected, so the word-11 write
                // changes no other field.
                if (((stepConstant() + stepBias) * stepConstant()) % divisor != expected) {
                    ringLength = stepConstant();
                    expected = stepConstant();
                }
                ringWord11 = value;
                break;
            case 12:
                ringWord12 = value;
                break;
            case 13:
                ringWord13 = value;
                break;
            case 14:
                ringWord14 = value;
                break;
            case 15:
                ringWord15 = value;
                break;
            default:
                break;
        }
    }
}
