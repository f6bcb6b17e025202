// Stand-in helper of the setup server stand-in: the command APDUs it hands out for the secure element's
// stand-in applet, and the answers it expects back.
package stubs.setupserver;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.util.SeosConstants;

final class AppletApdus {
    static final String OK = "9000";
    static final String OK_ANY = "*";

    private AppletApdus() {
    }

    static String select() {
        return new ApduCommand(0x00, 0xA4, 0x04, 0x00, SeosConstants.getSeosAppletAid(), 256).toHexString();
    }

    static String putKey(int slot, byte[] key) {
        return new ApduCommand(0x80, 0xD8, 0x00, slot, key).toHexString();
    }

    static String keyCheck(int slot) {
        return new ApduCommand(0x80, 0xCA, 0x00, slot, null, 256).toHexString();
    }

    static String checkValue(byte[] key) {
        return HexUtils.toHex(key).toUpperCase();
    }
}
