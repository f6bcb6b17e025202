package com.assaabloy.seos.access.apdu;

/** The command APDUs sent to the applet. */
public final class SeosApduFactory {
    public static final int CLA_PROPRIETARY = 0x80;
    public static final int INS_SELECT = 0xA4;
    public static final int INS_OPEN_SESSION = 0xA5;
    public static final int INS_LIST_ADF = 0xCB;
    public static final int INS_GET_ADF = 0xCA;
    public static final int INS_PUT_ADF = 0xD8;
    public static final int INS_DELETE_ADF = 0xDA;
    public static final int INS_INIT_FILE_SYSTEM = 0xE0;
    public static final int INS_CLEAR_FILE_SYSTEM = 0xE4;
    public static final int INS_AUTHENTICATE = 0x87;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        return new ApduCommand(0x00, INS_SELECT, 0x04, 0x00, aid, 256);
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00, null);
    }

    public static ApduCommand initializeFileSystemCommand(byte[] data) {
        return new ApduCommand(CLA_PROPRIETARY, INS_INIT_FILE_SYSTEM, 0x00, 0x00, data);
    }

    /** P1 0 opens an admin session; P1 1 selects the ADF named by the OID bytes. */
    public static ApduCommand openSessionCommand(int mode, byte[] oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_OPEN_SESSION, mode, 0x00, oid, 256);
    }

    /** P2 bit 0: with metadata; bit 1: also the ADFs with the second flag. */
    public static ApduCommand listAdfCommand(int p2) {
        return new ApduCommand(CLA_PROPRIETARY, INS_LIST_ADF, 0x00, p2, null, 256);
    }

    public static ApduCommand getAdfCommand(byte[] oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_GET_ADF, 0x00, 0x00, oid, 256);
    }

    /** Data: 06 OID, A0 metadata, 84 key (see the applet stand-in). */
    public static ApduCommand putAdfCommand(byte[] data) {
        return new ApduCommand(CLA_PROPRIETARY, INS_PUT_ADF, 0x00, 0x00, data);
    }

    public static ApduCommand deleteAdfCommand(byte[] oid) {
        return new ApduCommand(CLA_PROPRIETARY, INS_DELETE_ADF, 0x00, 0x00, oid);
    }

    public static ApduCommand authenticateCommand(byte[] challenge) {
        return new ApduCommand(0x00, INS_AUTHENTICATE, 0x00, 0x00, challenge, 256);
    }
}
