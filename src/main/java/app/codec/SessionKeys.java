/*
 * Derives a header and a key from a session key and session id: it chains CMACs over
 * counter-tagged inputs until at least DERIVED_LENGTH bytes exist, then splits those bytes in two.
 */
package app.codec;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

public class SessionKeys {

    private static final byte[] EMPTY_BYTES = HexUtils.toBytes("");

    private static final int DERIVED_LENGTH = 22;

    private SessionKeys() {
    }

    public static DerivedKeys deriveKeys(SymmetricKeyPair sessionKey, short sessionId) {

        FluentOutputStream workingOutput = new FluentOutputStream();
        byte seqNumber = 1;

        // Each round appends one CMAC of sessionId, EMPTY_BYTES, the constant 176 and seqNumber;
        // seqNumber starts at 1 and rises each round, so each round's input differs.
        while (workingOutput.size() < DERIVED_LENGTH) {
            FluentOutputStream dataInput = (new FluentOutputStream()).write(ByteUtils.shortToByteArray(sessionId)).write(EMPTY_BYTES)
                    .write(ByteUtils.shortToByteArray((short) 176)).write(seqNumber);

            workingOutput.write(sessionKey.macKey().cmac(dataInput.toByteArray()));
            ++seqNumber;
        }

        byte[] cmac = workingOutput.toByteArray();
        // The header is the two sessionId bytes followed by CMAC bytes 0 to 5, eight bytes in all.
        byte[] header = (new FluentOutputStream()).write(ByteUtils.shortToByteArray(sessionId)).write(
                Arrays.copyOfRange(cmac, 0, 6)).toByteArray();
        // The key takes bytes 6 to 21, sixteen bytes; any output past index 21 is dropped.
        byte[] key = Arrays.copyOfRange(cmac, 6, DERIVED_LENGTH);
        return new DerivedKeys(header, key);
    }


    /**
     * Pairs the header and key built by deriveKeys.
     */
    public static class DerivedKeys {

        private final byte[] header;
        private final byte[] key;

        public DerivedKeys(byte[] header, byte[] key) {
            this.header = ArrayUtils.copy(header);
            this.key = ArrayUtils.copy(key);
        }

        public byte[] getHeader() {
            return ArrayUtils.copy(this.header);
        }

        public byte[] getKey() {
            return ArrayUtils.copy(this.key);
        }
    }
}
