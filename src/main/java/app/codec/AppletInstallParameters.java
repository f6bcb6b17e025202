package app.codec;

import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;

/**
 * Install parameters of the two applets: [AID length][AID][control length 0][data length][data].
 * The file-system applet's data ends with its page count (a short).
 */
public final class AppletInstallParameters {
    private static final short FILE_SYSTEM_PAGES = 16;
    private static final byte VERSION = 1;

    private final short pages;

    private AppletInstallParameters(short pages) {
        this.pages = pages;
    }

    public static AppletInstallParameters create() {
        return new AppletInstallParameters(FILE_SYSTEM_PAGES);
    }

    /** Install parameters of the file-system applet. */
    public byte[] forFileSystemApplet() {
        return install(SeosConstants.getSeosFileSystemAppletAid(), new byte[]{VERSION, (byte) (pages >> 8), (byte) pages});
    }

    /** Install parameters of the applet; its data says whether stored chunks are restored. */
    public byte[] forApplet(boolean hasChunks) {
        return install(SeosConstants.getSeosAppletAid(), new byte[]{VERSION, (byte) (hasChunks ? 1 : 0)});
    }

    /** The data of the file-system initialisation command: version and page count. */
    public byte[] fileSystemInitData() {
        return new byte[]{VERSION, (byte) (pages >> 8), (byte) pages};
    }

    private static byte[] install(byte[] aid, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aid.length);
        out.write(aid, 0, aid.length);
        out.write(0);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
