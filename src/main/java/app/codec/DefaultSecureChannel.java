package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-process secure element: installs applets by calling their install entry, keeps them by AID,
 * selects one at a time and passes it the command APDUs.
 */
public class DefaultSecureChannel implements SecureChannel {

    /** An applet that takes APDUs on this channel. */
    public interface Applet {
        /** Called when selected; returns the select response (data and status word). */
        byte[] select();

        /** Returns the response (data and status word) to one command APDU. */
        byte[] process(byte[] apdu);

        void deselect();
    }

    private static final byte MODE_KEEP_OPEN = (byte) 0x80;
    private static final ThreadLocal<DefaultSecureChannel> INSTALLING = new ThreadLocal<>();

    private final Map<ApduPayload, Object> applets = new HashMap<>();
    private Applet selected;
    private byte mode;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private byte[] lastResponse;

    /** Called from an applet's install entry: registers it on the channel that is installing it. */
    public static void registerApplet(byte[] aid, short offset, byte length, Object applet) {
        DefaultSecureChannel channel = INSTALLING.get();
        if (channel == null) {
            throw new IllegalStateException("no installation in progress");
        }
        channel.register(new ApduPayload(aid, offset, length), applet);
    }

    protected void register(ApduPayload aid, Object applet) {
        synchronized (applets) {
            applets.put(aid, applet);
        }
    }

    @Override
    public void installApplet(ApduPayload aid, ApduCallback callback, byte[] data, short offset, byte length) {
        DefaultSecureChannel previous = INSTALLING.get();
        INSTALLING.set(this);
        try {
            callback.onData(data, offset, length);
        } finally {
            INSTALLING.set(previous);
        }
        if (getApplet(aid) == null) {
            throw new SecureElementException("applet not registered by its install entry");
        }
    }

    @Override
    public ApduPayload lookupAid(byte[] aid, short offset, byte length) {
        return new ApduPayload(aid, offset, length);
    }

    @Override
    public Object getApplet(ApduPayload aid) {
        synchronized (applets) {
            Object applet = applets.get(aid);
            if (applet != null) {
                return applet;
            }
        }
        byte[] bytes = aid.getBytes();
        return BaseStore.lookup(bytes, (short) 0, (byte) bytes.length);
    }

    @Override
    public ChannelResponse select(ApduPayload aid) {
        Object applet = getApplet(aid);
        if (!(applet instanceof Applet)) {
            return new ChannelResponse(StatusWord.FILE_NOT_FOUND.toBytes());
        }
        deselect();
        selected = (Applet) applet;
        return new ChannelResponse(selected.select());
    }

    @Override
    public ChannelResponse transmit(RawApduCommand command) {
        if (selected == null) {
            return new ChannelResponse(StatusWord.CONDITIONS_NOT_SATISFIED.toBytes());
        }
        return new ChannelResponse(selected.process(command.getBytes()));
    }

    /** Ends the selection, unless the channel was put in keep-open mode. */
    @Override
    public void closeChannel() {
        if ((mode & MODE_KEEP_OPEN) == 0) {
            deselect();
        }
        mode = 0;
    }

    @Override
    public void disconnect() {
        deselect();
        synchronized (applets) {
            applets.clear();
        }
    }

    @Override
    public void setMode(byte mode) {
        this.mode = mode;
    }

    private void deselect() {
        if (selected != null) {
            selected.deselect();
            selected = null;
        }
        frame.reset();
    }

    // Frame operations: a command is built with writeBlock and sent with writeFrame; the answer is read back
    // with readTag (data) and writeTag (status word).

    @Override
    public void writeBlock(byte[] buffer, short offset, short length) throws FrameException {
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new FrameException((short) 1);
        }
        frame.write(buffer, offset, length);
    }

    @Override
    public void writeFrame(byte[] buffer, short offset, short length) throws FrameException {
        writeBlock(buffer, offset, length);
        if (selected == null) {
            frame.reset();
            throw new FrameException((short) 4);
        }
        byte[] command = frame.toByteArray();
        frame.reset();
        lastResponse = selected.process(command);
    }

    /** Copies the last response's data to buffer at offset; returns the offset after it. */
    @Override
    public short readTag(byte[] buffer, short offset) throws FrameException {
        if (lastResponse == null) {
            throw new FrameException((short) 4);
        }
        int len = lastResponse.length - 2;
        if (offset < 0 || offset + len > buffer.length) {
            throw new FrameException((short) 1);
        }
        System.arraycopy(lastResponse, 0, buffer, offset, len);
        return (short) (offset + len);
    }

    /** Copies the last response's status word to buffer at offset; returns the offset after it. */
    @Override
    public short writeTag(byte[] buffer, short offset) throws FrameException {
        if (lastResponse == null) {
            throw new FrameException((short) 4);
        }
        if (offset < 0 || offset + 2 > buffer.length) {
            throw new FrameException((short) 1);
        }
        byte[] sw = Arrays.copyOfRange(lastResponse, lastResponse.length - 2, lastResponse.length);
        System.arraycopy(sw, 0, buffer, offset, 2);
        return (short) (offset + 2);
    }
}
