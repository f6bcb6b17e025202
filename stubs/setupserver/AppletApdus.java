// Stand-in helper of the setup server stand-in: the command APDUs it hands out for the stand-in applet
// (stubs/applet), and the answers it expects back.
package stubs.setupserver;

import app.codec.ApduUtils;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class AppletApdus {
    static final String OK = "9000";
    static final String OK_ANY = "*";

    private AppletApdus() {
    }

    static String select() {
        return SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toHexString();
    }

    static String openAdminSession() {
        return SeosApduFactory.openSessionCommand(SessionParameters.MODE_ADMIN, null).toHexString();
    }

    /** PUT ADF: 06 OID, A0 { 80 external id, 81 label }, 84 key. */
    static String putKey(String oid, String externalId, byte[] key) {
        byte[] metadata = ApduUtils.tlv(0xA0, ApduUtils.tlv(0x80, bytes(externalId)), ApduUtils.tlv(0x81, bytes("Setup")));
        return SeosApduFactory.putAdfCommand(concat(ApduUtils.tlv(0x06, new Oid(oid).encode()),
                metadata, ApduUtils.tlv(0x84, key))).toHexString();
    }

    static String readBack(String oid) {
        return SeosApduFactory.getAdfCommand(new Oid(oid).encode()).toHexString();
    }

    /** The read-back answer ends with 85 03 SHA-256(key)[0..3] and 9000. */
    static String checkValueSuffix(byte[] key) {
        return "8503" + HexUtils.toHex(Arrays.copyOf(sha256(key), 3)).toUpperCase() + OK;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
