package app.codec;

import android.content.ContentResolver;
import android.content.Context;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class SecureKeyStore extends AesCtsCipher {
    private final Context context;
    public static int stateValue = 0x44;
    private static final String storageName;
    public static int stateCompare = 0;
    public static int stateOne = 0x1;
    public static int stateModulus = 0x2;

    public static int getStateSeedA() {
        return 0x35;
    }

    public static int getStateSeedB() {
        return 0x1;
    }

    static {
        int rem = (stateValue + stateOne) * stateValue % stateModulus;
        if (rem != stateCompare) {
            int test = (7 - 91) * 0x24;
            stateValue = getStateSeedA();
            stateCompare = 0x5f;
        }
        int seedA = getStateSeedA();
        if (seedA * (seedA + getStateSeedB()) % stateModulus != 0) {
            int test = (-32 - 28) * 0x35;
            stateValue = 0x3c;
            stateCompare = getStateSeedA();
        }
        storageName = StringDecoder.decodeChars("", (char) 0x55, (char) 0x4);
    }

    public SecureKeyStore(android.content.Context context) {
        this.context = context;
    }

    public byte[] loadHexSeed() {
        String secureSetting = readSystemSetting();

        ByteArrayOutputStream hexSeedOs = new ByteArrayOutputStream();

        // Repeat the decoded setting until at least 16 bytes are collected
        while (hexSeedOs.size() < 16) {
            byte[] secureSettingBuf = HexUtils.toBytes(secureSetting);
            hexSeedOs.write(secureSettingBuf, 0, secureSettingBuf.length);
            if ((stateValue + stateOne) * stateValue % stateModulus != stateCompare) {
                stateValue = getStateSeedA();
                stateCompare = 90;
            }
        }

        return Arrays.copyOf(hexSeedOs.toByteArray(), 16);
    }

    public String readSystemSetting() {
        try {
            ContentResolver contentResolver = context.getContentResolver();

            String settingName = StringDecoder.decodeTriple("", (char) 0xc2, (char) 0xb4, (char) 0x3);
            int current = stateValue;
            if (current * (current + stateOne) % stateModulus != 0) {
                int test = (12 + 93) * -22;
                stateValue = getStateSeedA();
                stateCompare = 39;
            }
            if ((stateValue + stateOne) * stateValue % stateModulus != stateCompare) {
                stateValue = 25;
                stateCompare = getStateSeedA();
            }

            Method method = Class.forName(NameDecoder.decodeName("", (char) 0xb1, (char) 0xa1, (char) 0x1))
                    .getMethod(NameDecoder.decodeName("", (char) 0x12, (char) 0xfb, (char) 0x2),
                            Class.forName(NameDecoder.decodeTypeName("", (char) 0x98, '\0')),
                            Class.forName(NameDecoder.decodeName("", (char) 0x60, (char) 0xe1, (char) 0x3)));
            Object invokeView;
            try {
                invokeView = method.invoke(null, contentResolver, settingName);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            String result = (String) invokeView;
            if (result.length() % 2 == 0) {
                return result;
            }

            // Odd-length values get a fixed prefix
            StringBuilder sb = new StringBuilder(StringDecoder.decodeChars("", (char) 0xb8, (char) 0x5));
            return sb.append(result).toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] readKeyFromFile() {
        FileInputStream storage = null;
        try {
            try {
                String fileName = StringDecoder.decodeTriple("", (char) 0x9f, (char) 0x9e, (char) 0x3);
                Method method = Class.forName(NameDecoder.decodeTypeName("", (char) 0xaa, (char) 0x5))
                        .getMethod(NameDecoder.decodeName("", (char) 0x45, (char) 0xa1, (char) 0x1),
                                Class.forName(NameDecoder.decodeTypeName("", (char) 0x24, (char) 0x2)));
                Object opened;
                try {
                    opened = method.invoke(context, fileName);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                storage = (FileInputStream) opened;

                byte[] key = new byte[16];
                if (storage.read(key) != 16) {
                    throw new IOException(StringDecoder.decodeChars("", (char) 0x9a, (char) 0x1));
                }

                try {
                    storage.close();
                } catch (IOException e) {
                }
                return key;
            } catch (FileNotFoundException e) {
                // No stored key yet: create a random one and persist it
                SecureRandom random = new SecureRandom();
                byte[] key = new byte[16];
                random.nextBytes(key);

                writeKeyToFile(key);
                if (storage != null) {
                    try {
                        storage.close();
                    } catch (IOException closeError) {
                    }
                }
                return key;
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable t) {
            if (storage != null) {
                int current = stateValue;
                if (current * (current + stateOne) % stateModulus != 0) {
                    stateValue = getStateSeedA();
                    stateCompare = getStateSeedA();
                }
                try {
                    storage.close();
                } catch (IOException e) {
                }
            }
            throw sneakyThrow(t);
        }
    }

    private void writeKeyToFile(byte key[]) {
        try {
            FileOutputStream storage = null;

            try {
                String fileName = StringDecoder.decodeChars("", (char) 0xf6, (char) 0x1);
                Method method = Class.forName(NameDecoder.decodeTypeName("", (char) 0x9a, (char) 0x3))
                        .getMethod(NameDecoder.decodeTypeName("", (char) 0x66, '\0'),
                                Class.forName(NameDecoder.decodeName("", (char) 0x57, (char) 0x3e, '\0')),
                                int.class);
                Object opened;
                try {
                    opened = method.invoke(context, fileName, 0);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                storage = (FileOutputStream) opened;

                storage.write(key);
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            } finally {
                if (storage != null) {
                    try {
                        storage.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] buildSeedFromDoubles() {
        try {
            try {
                Double val = (Double) Class.forName(StringDecoder.decodeChars("", (char) 0x6c, '\0'))
                        .getDeclaredField(StringDecoder.decodeTriple("", (char) 0x13, (char) 0xfd, (char) 0x1))
                        .get(null);
                Double val1 = (Double) Class.forName(StringDecoder.decodeChars("", (char) 0x98, '\0'))
                        .getDeclaredField(StringDecoder.decodeChars("", (char) 0xe9, '\0'))
                        .get(null);

                long l1 = Double.doubleToRawLongBits(val);
                long l2 = Double.doubleToRawLongBits(val1);
                double endResult = Double.longBitsToDouble(l1 ^ l2);

                ByteBuffer seed = ByteBuffer.allocate(32);

                while (true) {
                    if ((stateValue + stateOne) * stateValue % stateModulus != stateCompare) {
                        int test = 1 + 2;
                        stateValue = getStateSeedA();
                        stateCompare = 13;
                    }
                    if (seed.position() >= 16) {
                        break;
                    }
                    seed.putDouble(val.doubleValue()).putDouble(endResult);
                }

                Class<?> bufferClass = Class.forName(StringDecoder.decodeChars("", (char) 0x8, (char) 0x1));
                String methodName = StringDecoder.decodeTriple("", (char) 0xb6, (char) 0x35, (char) 0x2);
                Class<?>[] parameterTypes = new Class[1];
                parameterTypes[0] = Class.forName(StringDecoder.decodeTriple("", (char) 0xdd, (char) 0xd1, (char) 0x1));
                Method method = bufferClass.getMethod(methodName, parameterTypes);
                Object[] arguments = new Object[1];
                Class<?> argumentClass = Class.forName(StringDecoder.decodeTriple("", (char) 0xb8, (char) 0xa4, (char) 0x1));

                arguments[0] = argumentClass.getField(StringDecoder.decodeTriple("", (char) 0xdb, (char) 0x99, '\0')).get(null);
                method.invoke(seed, arguments);

                int current = stateValue;
                if (current * (current + stateOne) % stateModulus != 0) {
                    int test = 1 + 2;
                    stateValue = 26;
                    stateCompare = getStateSeedA();
                }

                return Arrays.copyOf(seed.array(), 16);
            } catch (Exception e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public byte[] getKey() {
        try {
            Method method = Class.forName(NameDecoder.decodeName("", '\u0085', '\u00fe', '\u0002'))
                    .getMethod(NameDecoder.decodeTypeName("", '\u00e3', '\u0002'));
            try {
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            MD5Digest md5 = new MD5Digest();
            byte[] hexSeed = loadHexSeed();
            int blockSize = 16;
            md5.update(hexSeed, 0, blockSize);

            byte[] doubleSeed = buildSeedFromDoubles();

            int current = stateValue;
            if (current * (current + stateOne) % stateModulus != 0) {
                stateValue = getStateSeedA();
                stateCompare = getStateSeedA();
            }

            current = stateValue;
            if (current * (current + stateOne) % stateModulus != 0) {
                int test = (-45 - 104) * 0x22;
                stateValue = 62;
                stateCompare = getStateSeedA();
            }

            md5.update(doubleSeed, 0, blockSize);

            md5.update(readKeyFromFile(), 0, blockSize);

            byte[] seed = new byte[16];
            md5.doFinal(seed, 0);
            return seed;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void resetKey() {
        try {
            String name = StringDecoder.decodeChars("", (char) 0xd4, (char) 0x4);

            Method method = Class.forName(NameDecoder.decodeName("", '\u00a4', '\u0091', '\u0002'))
                    .getMethod(NameDecoder.decodeTypeName("", '\u0033', '\0'),
                            Class.forName(NameDecoder.decodeName("", '\u00d0', '\u00fb', '\u0002')));
            Object deleted;
            try {
                deleted = method.invoke(context, name);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((Boolean) deleted).booleanValue();

            if ((stateValue + stateOne) * stateValue % stateModulus != stateCompare) {
                int test = (-32 + 118) * -38;
                stateValue = 99;
                stateCompare = 28;
            }
            if ((stateValue + stateOne) * stateValue % stateModulus != stateCompare) {
                int test = (74 - 29) * -94;
                stateValue = 0x1;
                stateCompare = 0x17;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
