package app.codec;

/**
 * Card-style array allocation. The mode (1: cleared on reset, 2: cleared on deselect) has no
 * meaning off the card: every array is a plain heap array, zero-filled.
 */
public final class BufferFactory {
    private BufferFactory() {
    }

    public static byte[] allocate(short length, byte mode) {
        if (length < 0 || mode < 0) {
            throw new NegativeArraySizeException();
        }
        return new byte[length];
    }

    public static boolean[] createFlags(short length, byte mode) {
        if (length < 0 || mode < 0) {
            throw new NegativeArraySizeException();
        }
        return new boolean[length];
    }
}
