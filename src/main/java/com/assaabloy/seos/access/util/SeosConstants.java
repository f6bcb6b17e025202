package com.assaabloy.seos.access.util;

/** Identifiers of the applets on the secure element (proprietary AIDs, RID F0...). */
public final class SeosConstants {
    private static final byte[] APPLET_AID = {(byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x01, 0x01};
    private static final byte[] FILE_SYSTEM_AID = {(byte) 0xF0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x02, 0x01};

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return APPLET_AID.clone();
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return FILE_SYSTEM_AID.clone();
    }
}
