package app.codec;

import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Helpers for APDU data: SELECT data checks and replies, and one-byte-tag BER-TLV coding. */
public final class ApduUtils {
    private ApduUtils() {
    }

    /** An application identifier for SELECT is 5 to 16 bytes (ISO 7816-5). */
    public static boolean isValidData(byte[] data) {
        return data != null && data.length >= 5 && data.length <= 16;
    }

    /** The FCI answered to a SELECT of the given name: 6F { 84 name } and NO_ERROR. */
    public static ApduResult buildSelectResult(byte[] data) {
        return new ApduResult(tlv(0x6F, tlv(0x84, data)), StatusWord.NO_ERROR);
    }

    public static byte[] tlv(int tag, byte[]... values) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v, 0, v.length);
        }
        int len = value.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        byte[] v = value.toByteArray();
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** Splits data into its one-byte-tag TLVs; throws IllegalArgumentException on a length past the end. */
    public static List<Map.Entry<Integer, byte[]>> parseTlvs(byte[] data) {
        List<Map.Entry<Integer, byte[]>> out = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            if (i + 2 > data.length) {
                throw new IllegalArgumentException("truncated TLV");
            }
            int tag = data[i++] & 0xFF;
            int len = data[i++] & 0xFF;
            if (len == 0x81 || len == 0x82) {
                int n = len - 0x80;
                if (i + n > data.length) {
                    throw new IllegalArgumentException("truncated TLV length");
                }
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            } else if (len > 0x80) {
                throw new IllegalArgumentException("unsupported TLV length");
            }
            if (i + len > data.length) {
                throw new IllegalArgumentException("TLV value past the end");
            }
            out.add(new AbstractMap.SimpleEntry<>(tag, Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
        return out;
    }

    /** The value of the first TLV with this tag, or null. */
    public static byte[] find(byte[] data, int tag) {
        for (Map.Entry<Integer, byte[]> e : parseTlvs(data)) {
            if (e.getKey() == tag) {
                return e.getValue();
            }
        }
        return null;
    }
}
