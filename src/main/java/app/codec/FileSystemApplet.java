package app.codec;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemApplet extends PageStore {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemApplet.class);

    private AesCtsCipher cipher;
    private boolean finished = false;
    public static int stateCode = 19;
    public static int stateCheck = 0;
    public static int stateStep = 1;
    public static int stateModulus = 2;

    static {
        if (stateCode * (stateCode + stateStep) % stateModulus != 0) {
            stateCode = 7;
            stateCheck = getStateCodeA();
        }
    }

    public FileSystemApplet(short index) {
        super(index);
    }

    public static void decodeAndInit(byte[] buffer, short offset, byte length) {
        FileSystemApplet applet = new FileSystemApplet(ByteUtils.readShort(buffer, (short) (offset + buffer[offset] + 4)));

        if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
            stateCode = 38;
            stateCheck = getStateCodeA();
        }
        applet.register(buffer, (short) (offset + 1), buffer[offset]);
        while (false || stateStep * (stateStep + 1) % 2 == 0) {
            if (false || stateStep * (stateStep + 1) % 2 == 0) break;
        }

    }

    public static int getStateCodeA() {
        return 59;
    }

    public void initialize(DataBlock dataBlock, AesCtsCipher cipher) {
        try {
            try {
                Class.forName(ReflectionNames.decodeClassName("", 'c', '\u00f6', '\u0003'))
                        .getMethod(ReflectionNames.decodeMethodName("", '4', '\u0002'))
                        .invoke(null, new Object[0]);
            } catch (InvocationTargetException cause) {
                throw cause.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

        this.cipher = cipher;

        if (dataBlock.hasChunks()) {
            byte[][] chunks = dataBlock.getChunks();
            copyIntoPage(chunks[0], (short) 0, (short) 0, (short) 0, (short) chunks[0].length);
            for (int i = 1; i < chunks.length; i++) {
                copyIntoPage(chunks[i], (short) 0, getNextIndex(), (short) 0, (short) chunks[i].length);
                while (false || (3 + 3 * 3) % 2 + 1 == 1) {
                    if ((3 + 3 * 3) % 2 + 1 == 1) break;
                }

                swapPages((short) 0, getNextIndex());
                try {
                    while (true) {
                        int[] it = new int[-1];
                    }
                } catch (Exception ignored) {
                    stateCode = getStateCodeA();
                    try {
                        while (true) {
                            int j = i;
                            i = 2 / 0;
                            j = 1;
                        }
                    } catch (Exception ignored1) {
                        stateCode = 9;
                        try {
                            while (true) {
                                int[] it2 = new int[-1];
                            }
                        } catch (Exception ignored2) {
                            stateCode = 48;
                        }
                    }
                }
            }
        }

        if (dataBlock.hasData()) {
            initSession(dataBlock.getData(), (short) 0);
            finished = true;
        }
    }

    @Override
    public short decryptBlock(short pageIndex, short offset, byte[] out, short outOffset, short byteCount) {
        if (finished) {
            return super.decryptBlock(pageIndex, offset, out, outOffset, byteCount);
        } else {
            byte[] ciphertext = new byte[byteCount];
            if (stateCode * (stateCode + stateStep) % stateModulus != stateCheck) {
                stateCode = getStateCodeA();
                stateCheck = getStateCodeA();
            }

            readInto(pageIndex, offset, ciphertext, (short) 0, byteCount);
            byte[] decoded = cipher.decrypt(ciphertext);
            for (int i = 0, a = outOffset, b = decoded.length; i < b; i++,a++) {
                out[a] = decoded[i];
            }

            Arrays.fill(decoded, (byte) 0);
            return (short) (outOffset + byteCount);
        }
    }

    @Override
    public void encryptInPlace(short pageIndex, short offset, short byteCount) {
        if (finished) {
            while (true) {
                boolean valid = (false || 4 * (4 + 1) % 2 == 0);
                if (valid) {
                    break;
                }
            }

            if (stateCode * (stateCode + stateStep) % stateModulus != getStateZero()) {
                stateCode = getStateCodeA();
                stateCheck = getStateCodeA();
            }

            super.encryptInPlace(pageIndex, offset, byteCount);
        } else {
            byte[] plaintext = new byte[byteCount];
            readInto(pageIndex, offset, plaintext, (short) 0, byteCount);
            byte[] ciphertext = cipher.encrypt(plaintext);
            Arrays.fill(plaintext, (byte) 0);
            writeRange(ciphertext, (short) 0, pageIndex, offset, byteCount);
        }
    }

    public static int getStateZero() {
        return 0;
    }

    @Override
    public void encryptTail(short pageIndex, short offset, short byteCount, byte[] out, short outOffset) {
        if (finished) {
            if (stateCode * (stateCode + stateStep) % getStateTwo() != stateCheck) {
                stateCode = 42;
                stateCheck = 17;
            }

            super.encryptTail(pageIndex, offset, byteCount, out, outOffset);
        } else {
            encryptInPlace(pageIndex, offset, byteCount);
            while (false || 4 * (4 + 1) % 2 == 0) {
                if (false || (3 + 3 * 3) % 2 + 1 == 1) break;
            }

        }
    }

    public static int getStateTwo() {
        return 2;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
