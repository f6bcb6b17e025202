/*
 * Shared constants for card command handling: two-byte status words held as Java shorts, and a few
 * small byte values; implementing classes or static imports share them.
 */
package app.codec;

public interface ApduConstants {

    /**
     * 0x9000 is above the short maximum of 0x7FFF, so the cast is needed and the stored value is
     * -28672.
     */
    short SW_SUCCESS = (short) 0x9000;

    short SW_BYTES_REMAINING = 0x6100;

    short SW_WRONG_LENGTH = 0x6700;

    short SW_COMMAND_NOT_ALLOWED = (short) 0x6982;

    short SW_6983 = 0x6983;

    short SW_6984 = 0x6984;

    short SW_6985 = 0x6985;

    short SW_6986 = 0x6986;

    short SW_APPLET_SELECT_FAILED = (short) 0x6999;

    short SW_WRONG_DATA = 0x6A80;

    short SW_6A81 = 0x6A81;

    short SW_6A82 = 0x6A82;

    short SW_6A83 = 0x6A83;

    short SW_INCORRECT_P1P2 = 0x6A86;

    short SW_6B00 = 0x6B00;

    short SW_6C00 = 0x6C00;

    short SW_CLA_NOT_SUPPORTED = 0x6E00;

    short SW_INS_NOT_SUPPORTED = 0x6D00;

    short SW_6F00 = 0x6F00;

    short SW_6A84 = 0x6A84;

    short SW_6881 = 0x6881;

    short SW_6882 = 0x6882;

    short SW_6200 = 0x6200;

    byte BYTE_ZERO = 0;
    byte BYTE_ONE  = 1;
    byte BYTE_TWO  = 0x02;
    byte BYTE_THREE   = 0x03;
    byte BYTE_FOUR   = 0x04;
    byte BYTE_FIVE  = 0x05;
    /**
     * Same value as BYTE_ZERO; comparing the two always yields equal.
     */
    byte BYTE_ZERO_ALT  = 0x00;
    /**
     * As a signed Java byte, 0xA4 is -92, which is where the name comes from.
     */
    byte BYTE_MINUS_92  = (byte) 0xA4;
    /**
     * As a signed byte, 0x82 is -126.
     */
    byte BYTE_MINUS_126  = (byte) 0x82;

}
