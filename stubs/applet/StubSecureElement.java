// Stand-in for the secure element device: a channel that hosts the applet stand-in, and an in-memory store of
// the file-system state, wired into the library's real SeosSecureElementConnection and SeosAppletManager.
// Two hidden reflective checks stop the real wiring (KeySyncStore.getState and FileSystemApplet.initialize); this
// stand-in keeps the state in memory and installs the file-system applet without that check.
package stubs.applet;

import app.codec.AesCtsCipher;
import app.codec.ApduCallback;
import app.codec.ApduPayload;
import app.codec.DataBlock;
import app.codec.DefaultSecureChannel;
import app.codec.FileSystemApplet;
import app.codec.SecureState;
import app.codec.SeosAppletManager;
import app.codec.SeosSecureElementConnection;

import com.assaabloy.seos.access.util.SeosConstants;

import java.util.Arrays;

public final class StubSecureElement {
    private final MemoryState state = new MemoryState();
    private final Channel channel = new Channel();
    private final SeosAppletManager manager;
    private final SeosSecureElementConnection connection;

    public StubSecureElement() {
        this(null);
    }

    public StubSecureElement(AesCtsCipher cipher) {
        manager = new SeosAppletManager(channel, cipher);
        connection = new SeosSecureElementConnection(manager, state);
    }

    public SeosSecureElementConnection connection() {
        return connection;
    }

    /** A further connection over the same applet manager and state. */
    public SeosSecureElementConnection newConnection() {
        return new SeosSecureElementConnection(manager, state);
    }

    /** The applet, installed through the library's own install path (open and close once) if not yet there. */
    public StubApplet applet() {
        byte[] aid = SeosConstants.getSeosAppletAid();
        Object applet = channel.getApplet(channel.lookupAid(aid, (short) 0, (byte) aid.length));
        if (applet == null) {
            connection.open();
            connection.close();
            applet = channel.getApplet(channel.lookupAid(aid, (short) 0, (byte) aid.length));
        }
        return (StubApplet) applet;
    }

    public SecureState state() {
        return state;
    }

    /** Installs a file-system applet without the hidden check; the applet goes through AppletInstaller. */
    private final class Channel extends DefaultSecureChannel {
        @Override
        public void installApplet(ApduPayload aid, ApduCallback callback, byte[] data, short offset, byte length) {
            byte[] bytes = aid.getBytes();
            if (Arrays.equals(bytes, SeosConstants.getSeosFileSystemAppletAid())) {
                int pagesAt = offset + data[offset] + 4;
                short pages = (short) (((data[pagesAt] & 0xFF) << 8) | (data[pagesAt + 1] & 0xFF));
                register(aid, new FileSystemApplet(pages) {
                    @Override
                    public void initialize(DataBlock dataBlock, AesCtsCipher cipher) {
                        // the hidden reflective check of the real initialize is left out; nothing stored to restore
                    }
                });
            } else {
                super.installApplet(aid, callback, data, offset, length);
            }
        }
    }

    /** The file-system state kept in memory instead of encrypted preferences. */
    private static final class MemoryState implements SecureState {
        private byte[][] chunks;

        @Override
        public DataBlock getState() {
            return new DataBlock(chunks, null);
        }

        @Override
        public boolean init(byte[][] data) {
            boolean changed = !Arrays.deepEquals(chunks, data);
            chunks = data;
            return changed;
        }

        @Override
        public void reset() {
            chunks = null;
        }
    }
}
