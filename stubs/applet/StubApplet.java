// Stand-in for the secure element's applet (a device): keeps its keys (ADFs) in memory and computes every
// answer from the command it receives. Commands: SELECT, OPEN SESSION (admin or an ADF), LIST, GET, PUT and
// DELETE ADF, INIT and CLEAR FILE SYSTEM, AUTHENTICATE; any other instruction answers INS_NOT_SUPPORTED.
package stubs.applet;

import app.codec.ApduUtils;
import app.codec.DefaultSecureChannel;

import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubApplet implements DefaultSecureChannel.Applet {
    private static final byte[] NONE = new byte[0];

    private static final class Adf {
        final Oid oid;
        final Metadata metadata;
        final byte[] key;

        Adf(Oid oid, Metadata metadata, byte[] key) {
            this.oid = oid;
            this.metadata = metadata;
            this.key = key;
        }
    }

    /** Thrown inside process to answer a status word. */
    private static final class Refused extends RuntimeException {
        final StatusWord sw;

        Refused(StatusWord sw) {
            super(sw.name());
            this.sw = sw;
        }
    }

    private final Map<Oid, Adf> adfs = new LinkedHashMap<>();
    private final byte[] installData;
    private byte[] fileSystemConfig;
    private boolean adminSession;
    private Adf selectedAdf;

    public StubApplet(byte[] installData) {
        this.installData = installData.clone();
    }

    public StubApplet() {
        this(new byte[]{1});
    }

    /** Puts a key as a PUT ADF command would. */
    public void putKey(String oid, Metadata metadata, byte[] key) {
        put(new Oid(oid), metadata, key);
    }

    public int keyCount() {
        return adfs.size();
    }

    @Override
    public byte[] select() {
        adminSession = false;
        selectedAdf = null;
        byte[] version = {installData.length > 0 ? installData[0] : 0};
        return new ApduResult(ApduUtils.tlv(0x6F, ApduUtils.tlv(0x84, SeosConstants.getSeosAppletAid()),
                ApduUtils.tlv(0x85, version)), StatusWord.NO_ERROR).toBytes();
    }

    @Override
    public void deselect() {
        adminSession = false;
        selectedAdf = null;
    }

    @Override
    public byte[] process(byte[] apdu) {
        try {
            ApduCommand c;
            try {
                c = ApduCommand.parse(apdu);
            } catch (IllegalArgumentException e) {
                throw new Refused(StatusWord.WRONG_LENGTH);
            }
            if (c.getCla() != 0x00 && c.getCla() != SeosApduFactory.CLA_PROPRIETARY) {
                throw new Refused(StatusWord.CLA_NOT_SUPPORTED);
            }
            return new ApduResult(dispatch(c), StatusWord.NO_ERROR).toBytes();
        } catch (Refused r) {
            return r.sw.toBytes();
        } catch (IllegalArgumentException e) {
            return StatusWord.WRONG_DATA.toBytes();
        }
    }

    private byte[] dispatch(ApduCommand c) {
        byte[] data = c.getData();
        switch (c.getIns()) {
            case SeosApduFactory.INS_OPEN_SESSION:
                return openSession(c.getP1(), data);
            case SeosApduFactory.INS_LIST_ADF:
                requireAdmin();
                return list(c.getP2());
            case SeosApduFactory.INS_GET_ADF: {
                requireAdmin();
                Adf adf = find(data);
                byte[] check = Arrays.copyOf(digest(adf.key), 3);
                return concat(entry(adf, true), ApduUtils.tlv(0x85, check));
            }
            case SeosApduFactory.INS_PUT_ADF: {
                byte[] oid = ApduUtils.find(data, 0x06);
                byte[] meta = ApduUtils.find(data, 0xA0);
                byte[] key = ApduUtils.find(data, 0x84);
                if (oid == null || key == null) {
                    throw new Refused(StatusWord.WRONG_DATA);
                }
                if (key.length != 16) {
                    throw new Refused(StatusWord.WRONG_LENGTH);
                }
                put(Oid.fromBytes(oid), meta == null ? new Metadata(null, null, null, 0) : Metadata.decode(meta), key);
                return NONE;
            }
            case SeosApduFactory.INS_DELETE_ADF:
                requireAdmin();
                adfs.remove(find(data).oid);
                return NONE;
            case SeosApduFactory.INS_INIT_FILE_SYSTEM:
                if (data.length < 3) {
                    throw new Refused(StatusWord.WRONG_LENGTH);
                }
                fileSystemConfig = data;
                return NONE;
            case SeosApduFactory.INS_CLEAR_FILE_SYSTEM:
                adfs.clear();
                fileSystemConfig = null;
                deselect();
                return NONE;
            case SeosApduFactory.INS_AUTHENTICATE:
                if (selectedAdf == null) {
                    throw new Refused(StatusWord.CONDITIONS_NOT_SATISFIED);
                }
                if (data.length < 8 || data.length > 32) {
                    throw new Refused(StatusWord.WRONG_LENGTH);
                }
                return ApduUtils.tlv(0x7C, ApduUtils.tlv(0x82, Arrays.copyOf(hmac(selectedAdf.key, data), 16)));
            default:
                throw new Refused(StatusWord.INS_NOT_SUPPORTED);
        }
    }

    private byte[] openSession(int mode, byte[] data) {
        deselect();
        if (mode == SessionParameters.MODE_ADMIN) {
            if (data.length != 0) {
                throw new Refused(StatusWord.WRONG_DATA);
            }
            adminSession = true;
            return NONE;
        }
        if (mode == SessionParameters.MODE_ADF) {
            selectedAdf = find(data);
            return entry(selectedAdf, true);
        }
        throw new Refused(StatusWord.INCORRECT_P1P2);
    }

    private byte[] list(int flags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Adf adf : adfs.values()) {
            if ((adf.metadata.getFlags() & Metadata.FLAG_SECOND) != 0 && (flags & 2) == 0) {
                continue;
            }
            byte[] e = entry(adf, (flags & 1) != 0);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    private static byte[] entry(Adf adf, boolean withMetadata) {
        byte[] oid = ApduUtils.tlv(0x06, adf.oid.encode());
        return withMetadata ? ApduUtils.tlv(0x30, oid, ApduUtils.tlv(0xA0, adf.metadata.encode())) : ApduUtils.tlv(0x30, oid);
    }

    private void put(Oid oid, Metadata metadata, byte[] key) {
        adfs.put(oid, new Adf(oid, metadata, key.clone()));
    }

    private void requireAdmin() {
        if (!adminSession) {
            throw new Refused(StatusWord.SECURITY_STATUS_NOT_SATISFIED);
        }
    }

    private Adf find(byte[] oid) {
        if (oid.length == 0) {
            throw new Refused(StatusWord.WRONG_DATA);
        }
        Adf adf = adfs.get(Oid.fromBytes(oid));
        if (adf == null) {
            throw new Refused(StatusWord.REFERENCED_DATA_NOT_FOUND);
        }
        return adf;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer a reader checks: HMAC-SHA256 of its challenge under the ADF key. */
    public static byte[] hmac(byte[] key, byte[] challenge) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(challenge);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
