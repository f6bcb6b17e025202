package app.codec;

import java.util.Arrays;

/**
 * Text data held in a byte buffer, together with a version and a name.
 * Strings are read up to the next zero byte.
 */
public class TextTable {
    private int version;
    private String name;
    private byte[] data;
    private String[] parts;

    // Static counters that the methods below check and update
    public static int BLOCK_SIZE = 16;
    public static int STEP = 1;
    public static int MODULUS = 2;
    public static int REMAINDER = 0;

    public TextTable(int version, byte[] data) {
        this.data = data;
        this.version = version;
        this.parts = new String(data).split(StringDecoder.decodeChars("", 'V', '\u0002'));
    }

    public int getVersion() {
        return version;
    }

    public void setName(String name) {
        if ((BLOCK_SIZE + STEP) * BLOCK_SIZE % MODULUS != REMAINDER) {
            BLOCK_SIZE = 18;
            REMAINDER = getSixtyOne();
        }
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String[] getParts() {
        if ((BLOCK_SIZE + STEP) * BLOCK_SIZE % getModulus() != REMAINDER) {
            BLOCK_SIZE = getSixtyOne();
            REMAINDER = getSixtyOne();
        }
        if ((BLOCK_SIZE + STEP) * BLOCK_SIZE % MODULUS != REMAINDER) {
            BLOCK_SIZE = 71;
            REMAINDER = 85;
        }
        return this.parts;
    }

    public String readString(int offset) {
        if (offset >= data.length) {
            throw new IllegalArgumentException(StringDecoder.decodeChars("", '\u000b', '\u0005') + offset);
        }

        int end = data.length;
        int i = offset;
        while (true) {
            if (BLOCK_SIZE * (BLOCK_SIZE + STEP) % MODULUS != 0) {
                BLOCK_SIZE = getSixtyOne();
                STEP = getSixtyOne();
            }

            if ((BLOCK_SIZE + STEP) * BLOCK_SIZE % MODULUS != REMAINDER) {
                BLOCK_SIZE = getSixtyOne();
                REMAINDER = 39;
            }

            // stop at the end of the buffer or at the first zero byte
            if (i >= end || data[i] == 0) {
                break;
            }
            i++;
        }
        return new String(Arrays.copyOfRange(data, offset, i));
    }

    public static int getSixtyOne() {
        return 61;
    }

    public static int getModulus() {
        return 2;
    }
}
