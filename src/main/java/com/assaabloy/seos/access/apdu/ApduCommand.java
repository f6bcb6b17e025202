/*
 * Immutable short-form command APDU. The constructor checks lengths and copies the data, parse
 * reads raw bytes for ISO cases 1 to 4, and toBytes writes them back, so a well-formed short APDU
 * survives parse then toBytes unchanged. Le is an int in which NO_LE means absent and 256 stands
 * for an encoded 0x00.
 */
package com.assaabloy.seos.access.apdu;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A command APDU (ISO 7816-4, short length form): CLA INS P1 P2 [Lc data] [Le].
 */
public class ApduCommand {
    public static final int NO_LE = -1;

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte[] data;
    private final int le;

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data, int le) {
        // 255 is the most a single short Lc byte can express. Null data is accepted and becomes an
        // empty array.
        if (data != null && data.length > 255) {
            throw new IllegalArgumentException("data longer than 255 bytes");
        }
        // Only the upper bound is checked here. A value of 256 is encoded by toBytes as 0x00.
        if (le > 256) {
            throw new IllegalArgumentException("Le above 256");
        }
        this.cla = (byte) cla;
        this.ins = (byte) ins;
        this.p1 = (byte) p1;
        this.p2 = (byte) p2;
        // The array is copied so that later changes by the caller cannot alter the command;
        // getData copies again for the same reason.
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    public ApduCommand(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, NO_LE);
    }

    /** Parses the four ISO cases; throws IllegalArgumentException on a malformed length. */
    public static ApduCommand parse(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than 4 bytes");
        }
        if (apdu.length == 4) {
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, NO_LE);
        }
        int lc = apdu[4] & 0xFF;
        if (apdu.length == 5) {
            // Exactly five bytes make case 2: the fifth byte is Le, not Lc, and 0x00 means 256.
            return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], null, lc == 0 ? 256 : lc);
        }
        // From here on the fifth byte is Lc, and an Lc of 0 is rejected. The total length must be
        // 5+Lc for case 3 or 6+Lc for case 4. For example, Lc 3 allows only 8 or 9 bytes.
        if (lc == 0 || apdu.length < 5 + lc || apdu.length > 6 + lc) {
            throw new IllegalArgumentException("APDU length does not match Lc");
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        int le = NO_LE;
        if (apdu.length == 6 + lc) {
            // In case 4 the trailing byte is Le, where 0x00 again stands for 256.
            le = apdu[5 + lc] & 0xFF;
            if (le == 0) {
                le = 256;
            }
        }
        return new ApduCommand(apdu[0], apdu[1], apdu[2], apdu[3], data, le);
    }

    public static ApduCommand parseHexString(String hex) {
        // ApduResult.fromHex turns the hex into bytes, and parse then applies the length checks.
        return parse(ApduResult.fromHex(hex));
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        // Empty data writes no Lc byte, which gives case 1 or case 2 on the wire.
        if (data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != NO_LE) {
            // Example: an Le of 256 is written as 0x00, and an Le of 16 as 0x10.
            out.write(le == 256 ? 0 : le);
        }
        return out.toByteArray();
    }

    /** SELECT (INS A4) by DF name (P1 04). */
    public boolean isSelectAid() {
        // ins is stored as a signed byte, so the constant is cast to byte; otherwise an
        // instruction code above 127 could never match.
        return ins == (byte) SeosApduFactory.INS_SELECT && p1 == 0x04;
    }

    public int getCla() {
        // Masking with 0xFF returns the byte as 0 to 255, so a CLA of 0x80 reads as 128 rather
        // than -128.
        return cla & 0xFF;
    }

    public int getIns() {
        return ins & 0xFF;
    }

    public int getP1() {
        return p1 & 0xFF;
    }

    public int getP2() {
        return p2 & 0xFF;
    }

    public byte[] getData() {
        return data.clone();
    }

    public int getLe() {
        return le;
    }

    public String toHexString() {
        return ApduResult.toHex(toBytes());
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
