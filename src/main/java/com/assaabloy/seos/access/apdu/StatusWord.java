package com.assaabloy.seos.access.apdu;

/**
 * ISO 7816-4 status words (SW1 SW2) that the library answers or checks.
 */
public enum StatusWord {
    NO_ERROR(0x9000),
    WRONG_LENGTH(0x6700),
    SECURITY_STATUS_NOT_SATISFIED(0x6982),
    CONDITIONS_NOT_SATISFIED(0x6985),
    WRONG_DATA(0x6A80),
    FILE_NOT_FOUND(0x6A82),
    INCORRECT_P1P2(0x6A86),
    REFERENCED_DATA_NOT_FOUND(0x6A88),
    INS_NOT_SUPPORTED(0x6D00),
    CLA_NOT_SUPPORTED(0x6E00),
    UNKNOWN(0x6F00);

    private final int code;

    StatusWord(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) (code >> 8), (byte) code};
    }

    /** The status word with this code, or UNKNOWN when the code is not one of the above. */
    public static StatusWord fromCode(int code) {
        for (StatusWord sw : values()) {
            if (sw.code == (code & 0xFFFF)) {
                return sw;
            }
        }
        return UNKNOWN;
    }

    public static StatusWord fromBytes(byte sw1, byte sw2) {
        return fromCode(((sw1 & 0xFF) << 8) | (sw2 & 0xFF));
    }
}
