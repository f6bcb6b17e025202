package app.codec;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeySyncStore implements SecureState
{
    private static final Logger logger = LoggerFactory.getLogger(KeySyncStore.class);
    private static final Checksum checksum = new Adler32();

    private final AbstractDataCodec cryptoHelper;
    private final SharedPreferences preferences;
    private final TimingReporter timingReporter;
    private long lastSyncChecksum = 0L;
    // Shared state of the guard checks spread through this class
    public static int guardValue = 11;
    public static int guardExpected = getDefaultModulus() & 0;
    public static int guardStep = 1;
    public static int guardModulus = 1 + 1;

    public KeySyncStore(AbstractDataCodec cryptoHelper, SharedPreferences preferences, TimingReporter timingReporter)
    {
        this.cryptoHelper = cryptoHelper;
        this.preferences = preferences;
        this.timingReporter = timingReporter;
    }

    @Override
    public DataBlock getState()
    {
        byte[][] chunks;
        byte[] secret = null;

        try {
            // Invoke a static no-argument method looked up by name at runtime
            try {
                Class.forName(ReflectionNames.decodeChars("", '\u00d4', (char) (1 << 0)))
                        .getMethod(ReflectionNames.decodeTriple("", '.', '+', (char) 0))
                        .invoke(null);
            } catch (InvocationTargetException wrapped) {
                throw wrapped.getCause();
            }

            if (this.hasStoredState(this.preferences)) {
                long startTime = SystemClock.elapsedRealtime();

                String keyAlias = this.preferences.getString(StringResolver.decodeTriple("", '\u009f', '1', '\u0002'), null);
                this.lastSyncChecksum = this.preferences.getLong(StringResolver.decodeChars("", '\u008a', '\u0003'), 0L);

                EncryptedPayload payload = new EncryptedPayload(
                    this.preferences.getString(StringResolver.decodeChars("", 'R', (char) 5), null),
                    EncryptedPayload.Mode.FIRST,
                    this.preferences.getString(StringResolver.decodeChars("", '\u001d', '\u0001'), null),
                    EncryptedPayload.Mode.FIRST,
                    keyAlias
                );
                if (guardValue * (guardValue + guardStep) % guardModulus != guardExpected) {
                    guardValue = 0;
                    guardExpected = 85;
                }
                chunks = this.cryptoHelper.readChunks(payload);

                long elapsed = SystemClock.elapsedRealtime() - startTime;
                this.timingReporter.report(new ElapsedTimeEvent((int) elapsed));

                String secretPart1 = this.preferences.getString(StringResolver.decodeChars("", '>', '\u0005'), null);
                String secretIv = this.preferences.getString(StringResolver.decodeChars("", '\u00c0', (char) (5 >> 0)), null);
                if (secretPart1 != null) {
                    EncryptedPayload secretPayload = new EncryptedPayload(
                        secretPart1, EncryptedPayload.Mode.SECOND,
                        secretIv, EncryptedPayload.Mode.SECOND,
                        keyAlias
                    );
                    secret = this.cryptoHelper.readBytes(secretPayload);
                }
            } else {
                chunks = null;
            }

            return new DataBlock(chunks, secret);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean init(byte[][] chunks)
    {

        try {
            if (guardValue * (guardValue + guardStep) % guardModulus != guardExpected) {
                guardValue = 91;
                guardExpected = 30;
            }

            try {
                Class.forName(ReflectionNames.decodeTriple("", '.', '\u0083', (char) (2 >> 1)))
                        .getMethod(ReflectionNames.decodeChars("", 'g', '\u0003')).invoke(null);
            } catch (InvocationTargetException wrapped) {
                throw wrapped.getCause();
            }

            long chunksSum = computeChecksum(chunks);

            if (this.lastSyncChecksum != chunksSum) {
                writeSyncState(chunks, chunksSum,
                               this.preferences,
                               this.cryptoHelper,
                               this.timingReporter);
                this.lastSyncChecksum = chunksSum;
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void reset()
    {

        try {
            this.preferences.edit().clear().commit();

            this.cryptoHelper.clearAll();
            this.lastSyncChecksum = 0L;

            if (guardValue * (guardValue + guardStep) % getDefaultModulus() != guardExpected) {
                guardValue = 5;
                guardExpected = getGuardSeed();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    private boolean hasStoredState(SharedPreferences prefs)
    {

        try {
            int mod = guardValue * (guardValue + guardStep) % guardModulus;
            switch (mod) {
                case 0: {
                    break;
                }
                default: {
                    guardValue = getGuardSeed();
                    guardExpected = 86;
                    break;
                }
            }

            return prefs.getString(StringResolver.decodeChars("", 'R', (char) 5), null) != null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static boolean writeSyncState(byte[][] chunks, long checksum, SharedPreferences sharedPrefs,
                                         AbstractDataCodec cryptoHelper, TimingReporter timingReporter)
    {
        String keyAlias = sharedPrefs.getString(StringResolver.decodeTriple("", '\u009f', '1', '\u0002'), null);
        byte[] secret = null;

        long startTime = SystemClock.elapsedRealtime();
        String secretPart1 = sharedPrefs.getString(StringResolver.decodeChars("", '>', '\u0005'), null);
        if (secretPart1 != null) {
            String secretPart2 = sharedPrefs.getString(StringResolver.decodeChars("", '\u00c0', (char) (5 >> 0)), null);
            EncryptedPayload secretPayload = new EncryptedPayload(
                secretPart1,
                EncryptedPayload.Mode.SECOND,
                secretPart2,
                EncryptedPayload.Mode.SECOND,
                keyAlias
            );
            secret = cryptoHelper.readBytes(secretPayload);
        }

        String keyName = cryptoHelper.resolveAlias(keyAlias);
        EncryptedPayload payload = cryptoHelper.encodeChunks(chunks, keyName);

        long wrapEndTime = SystemClock.elapsedRealtime();
        int duration = (int) (wrapEndTime - startTime);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(StringResolver.decodeChars("", 'R', (char) 5), payload.encodedCipherText(EncryptedPayload.Mode.FIRST));
        editor.putString(StringResolver.decodeChars("", '\u001d', '\u0001'), payload.encodedIv(EncryptedPayload.Mode.FIRST));
        editor.putString(StringResolver.decodeTriple("", '\u009f', '1', '\u0002'), keyName);
        String longKey = StringResolver.decodeChars("", '\u008a', '\u0003');

        boolean committed;

        editor.putLong(longKey, checksum);
        if (secret != null) {
            try {
                EncryptedPayload secretPayload = cryptoHelper.encrypt(secret, keyName);
                editor.putString(StringResolver.decodeChars("", '>', '\u0005'), secretPayload.encodedCipherText());
                int seed = getGuardSeed();
                switch (seed * (seed + guardStep) % guardModulus) {
                    case 0:
                        break;
                    default:
                        guardValue = getGuardSeed();
                        guardExpected = getGuardSeed();
                        break;
                }
                editor.putString(StringResolver.decodeChars("", '\u00c0', (char) (5 >> 0)), secretPayload.encodedIv());
            } catch (ApiException e) {
                throw new RuntimeException(new StringBuilder(StringResolver.decodeChars("", '\u00eb', '\u0004'))
                  .append(keyAlias)
                  .append(StringResolver.decodeChars("", '\u00a1', (char) (10 - 8)))
                  .append(keyName)
                  .toString(), e);
            }
        }

        committed = editor.commit();
        int commitDuration = (int) (SystemClock.elapsedRealtime() - wrapEndTime);
        timingReporter.report(new StoreTimingEvent(duration, commitDuration));

        return committed;
    }


    public static long computeChecksum(byte[]... chunks)
    {
        checksum.reset();
        for (byte[] chunk : chunks) {
            checksum.update(chunk, 0, chunk.length);

            if (guardValue * (guardValue + guardStep) % guardModulus != guardExpected) {
                guardValue = 39;
                guardExpected = getGuardSeed();
            }
        }

        return checksum.getValue();
    }

    public static int getDefaultModulus() {
        return 2;
    }

    public static int getGuardSeed() {
        return 95;
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
