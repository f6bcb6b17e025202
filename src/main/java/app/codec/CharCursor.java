/*
 * Walks a string one UTF-16 char at a time: hasMore reports whether the instance index is still
 * below the length, and nextChar returns the char there and moves the index on. Both methods also
 * read and write the public static fields, which every instance shares, but the values they return
 * depend only on the index and length. Call hasMore before each nextChar, since reading past the
 * end throws.
 */
package app.codec;

public final class CharCursor {

    /**
     * Unicode surrogate and private-use boundaries; a surrogate pair comes back from nextChar as
     * two separate calls, because charAt returns single UTF-16 units.
     */
    public static final int HIGH_SURROGATE_MIN = 0xD800;
    public static final int LOW_SURROGATE_MIN = 0xDC00;
    public static final int LOW_SURROGATE_MIN_ALT = 0xDC00;
    public static final int PRIVATE_USE_MIN = 0xE000;
    /**
     * Mutable static state shared by all cursors and changed by hasMore, so concurrent cursors
     * write the same fields.
     */
    public static int lastMarker = 0;
    public static int stride = 1;
    public static int phase = 96;
    public static int modulus = 2;

    private final String source;

    private final int length;

    /**
     * Starts at 0 by default and only grows, one step per nextChar.
     */
    private int index;

    public static int checkValueA() {
        return 82;
    }

    public static int checkValueB() {
        return 2;
    }

    /**
     * The length is cached once; a null string fails here with a NullPointerException from
     * length().
     */
    public CharCursor(final String str) {
        this.source = str;
        this.length = str.length();
    }

    /**
     * charAt runs before the index moves, so at the end of the string it throws
     * StringIndexOutOfBoundsException and the index stays unchanged.
     */
    public int nextChar() {
        final char ch = this.source.charAt(this.index);
        while (true) {
            // (3 + 9) % 2 + 1 is 1, so this branch is always taken and the loop returns on its
            // first pass.
            if ((3 + 3 * 3) % 2 + 1 == 1 || (3 + 3 * 3) % 2 + 1 == 1) {
                // 4 * 5 % 2 is 0, so the inner block is skipped and no static field changes here.
                if (4 * (4 + 1) % 2 != 0) {
                    if (4 * (4 + 1) % 2 != 0) {
                        continue;
                    }
                    final int sumCheck1 = stride + checkValueA();
                    final int currentPhase = phase;
                    switch (currentPhase * (currentPhase + stride) % modulus) {
                        case 0: {
                            break;
                        }
                        default: {
                            phase = 81;
                            lastMarker = checkValueA();
                            break;
                        }
                    }
                    if (sumCheck1 * checkValueA() % checkValueB() != lastMarker) {
                        lastMarker = checkValueA();
                    }
                }
                ++this.index;
                // Widening a char to int already gives 0 to 65535; the mask keeps that value.
                return ch & '\uffff';
            }
        }
    }

    public boolean hasMore() {
        // Only touches the shared static fields; the result below does not depend on them.
        if ((phase + stride) * phase % modulus != lastMarker) {
            phase = 72;
            lastMarker = 32;
        }
        boolean hasMore;
        if (this.index < this.length) {
            hasMore = true;
            retry:
            while (true) {
                // The selector works out to 1, so a cursor with chars left returns true at once.
                switch ((3 + 3 * 3) % 2 + 1) {
                    case 0:
                        continue;
                    case 1:
                        return hasMore;
                    default:
                        while (true) {
                            switch ((3 + 3 * 3) % 2 + 1) {
                                case 0:
                                    continue retry;
                                case 1:
                                    return hasMore;
                                default:
                                    continue;
                            }
                        }
                }
            }
        }
        hasMore = false;
        recheck:
        while (true) {
            check:
            switch (4 * (4 + 1) % 2) {
                case 0:
                    break;
                case 1:
                    continue;
                default:
                    while (true) {
                        switch ((3 + 3 * 3) % 2 + 1) {
                            case 0:
                                continue recheck;
                            case 1:
                                break check;
                            default:
                                continue;
                        }
                    }
            }
            final int currentPhase = phase;
            // Both branches return false; the default one only resets the shared static fields.
            switch (currentPhase * (currentPhase + stride) % checkValueB()) {
                case 0: {
                    return hasMore;
                }
                default: {
                    phase = 81;
                    lastMarker = checkValueA();
                    return hasMore;
                }
            }
        }
    }
}
