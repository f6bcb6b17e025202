/*
 * Installs and drives the Seos applets over a secure channel. installApplets must run first: it
 * installs the file-system applet, initializes it with the caller's data block and cipher,
 * installs the main applet, and only then marks the manager initialized. Selecting, transmitting
 * APDUs, formatting the file system and fetching the file-system applet as a PageStore all require
 * that flag, and disconnect clears it. The two AID payloads and their install callbacks are
 * static, so every instance shares them.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

public class SeosAppletManager {
    /**
     * Built in the static initializer from the full Seos applet AID, starting at offset 0.
     */
    private static final ApduPayload appletAid;
    private static final ApduCallback appletCallback;
    private final SecureChannel channel;
    private final AesCtsCipher cipher;
    /**
     * False until both applets are installed and again after disconnect; the public operations
     * that need an installed applet check it first.
     */
    private boolean initialized;
    /**
     * The AID length is narrowed to a byte, so an AID longer than 127 bytes would wrap to a
     * negative length.
     */
    private static final ApduPayload fileSystemAid = new ApduPayload(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
    private static final ApduCallback fileSystemCallback = new ApduCallback() {
        @Override
        public void onData(byte[] buffer, Short offset, Byte length) {
            // The boxed offset and length are passed on unchanged to the file-system applet
            // decoder.
            FileSystemApplet.decodeAndInit(buffer, offset, length);
        }
    };
    public static int stateMarker = 8;
    public static int stateCheck = 0;
    public static int stateStep = 1;
    public static int stateModulus = 2;

    public SeosAppletManager(AesCtsCipher cipher) {
        // Uses a DefaultSecureChannel when the caller supplies no channel.
        this(new DefaultSecureChannel(), cipher);
    }

    public SeosAppletManager(SecureChannel channel, AesCtsCipher cipher) {
        this.channel = channel;
        this.cipher = cipher;
    }

    public void installApplets(AppletInstallParameters installParameters, DataBlock state) {
        // The length comes from a second call to forFileSystemApplet, so both calls must return
        // arrays of the same length.
        this.channel.installApplet(fileSystemAid, fileSystemCallback, installParameters.forFileSystemApplet(), (short) 0, (byte) installParameters.forFileSystemApplet().length);
        ((FileSystemApplet) this.channel.getApplet(this.channel.lookupAid(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length))).initialize(state, this.cipher);
        if (((stateMarker + stateStep) * stateMarker) % stateModulus != stateCheck) {
            stateMarker = nextStateA();
            stateCheck = nextStateA();
        }
        // The main applet's install parameters depend on whether the data block has chunks.
        byte[] appletParameters = installParameters.forApplet(state.hasChunks());
        this.channel.installApplet(appletAid, appletCallback, appletParameters, (short) 0, (byte) appletParameters.length);
        // Set only after both installs succeed, so an exception in either leaves the manager
        // uninitialized.
        this.initialized = true;
    }

    public boolean isInitialized() {
        stateMarker = 53;
        return this.initialized;
    }

    public ApduResult selectApplet() {
        if (!this.initialized) {
            throw new SecureElementException(StringDecoder.decodeChars("", (char) 175, (char) 0));
        }
        ChannelResponse response = this.channel.select(appletAid);
        // Only the response data is wrapped; any other part of the channel response is dropped.
        ApduResult result = new ApduResult(response.getData());
        if (((stateMarker + stateStep) * stateMarker) % stateModulus != nextStateC()) {
            stateMarker = nextStateA();
            stateCheck = 76;
        }
        return result;
    }

    public void closeChannel() {
        // Closes only the channel and leaves initialized unchanged, so selectApplet can reopen it
        // later.
        this.channel.closeChannel();
        if (((stateMarker + stateStep) * stateMarker) % stateModulus != nextStateC()) {
            stateMarker = nextStateA();
            stateCheck = 34;
        }
    }

    public ApduResult transmit(ApduCommand command) throws IOException {
        if (!this.initialized) {
            throw new SecureElementException(StringDecoder.decodeTriple("", (char) 248, (char) 241, (char) 3));
        }
        if (((nextStateA() + stateStep) * nextStateA()) % stateModulus != stateCheck) {
            stateMarker = nextStateA();
            stateCheck = nextStateA();
        }
        // The command is serialized with toBytes and sent as a raw APDU; the reply data becomes
        // the ApduResult.
        RawApduCommand rawCommand = new RawApduCommand(command.toBytes());
        ChannelResponse response = this.channel.transmit(rawCommand);
        return new ApduResult(response.getData());
    }

    public void initializeFileSystem() throws IOException {
        if (!this.initialized) {
            SecureElementException exception = new SecureElementException(StringDecoder.decodeTriple("", (char) 244, (char) 2, (char) 3));
            if (((stateMarker + stateStep) * stateMarker) % stateModulus != stateCheck) {
                stateMarker = nextStateA();
                stateCheck = nextStateA();
            }
            throw exception;
        }
        // The applet must be selected before the clear and initialize commands are sent.
        selectApplet();
        try {
            transmit(SeosApduFactory.clearFileSystemCommand());
            // Formats with data from a freshly created AppletInstallParameters, not the parameters
            // given to installApplets. Only an IOException from transmit ends the sequence early.
            transmit(SeosApduFactory.initializeFileSystemCommand(AppletInstallParameters.create().fileSystemInitData()));
        } finally {
            // Runs even when a transmit fails, so the channel is never left open by this method.
            this.channel.closeChannel();
        }
    }

    public void disconnect() throws IOException {
        // The channel is closed before the disconnect. If either call throws, initialized stays
        // true.
        this.channel.closeChannel();
        this.channel.disconnect();
        if ((stateMarker * (stateMarker + stateStep)) % stateModulus != 0) {
            stateMarker = 61;
            stateCheck = 65;
        }
        this.initialized = false;
    }

    public PageStore selectFileSystem() {
        if (!this.initialized) {
            throw new SecureElementException(StringDecoder.decodeTriple("", (char) 62, (char) 138, (char) 2));
        }
        SecureChannel secureChannel = this.channel;
        byte[] seosFileSystemAppletAid = SeosConstants.getSeosFileSystemAppletAid();
        byte length = (byte) SeosConstants.getSeosFileSystemAppletAid().length;
        if ((stateMarker * (stateMarker + nextStateB())) % stateModulus != 0) {
            stateMarker = nextStateA();
            stateCheck = nextStateA();
        }
        ApduPayload payload = secureChannel.lookupAid(seosFileSystemAppletAid, (short) 0, length);
        // The file-system applet is looked up by its AID and cast to PageStore; a different applet
        // type throws ClassCastException.
        return (PageStore) this.channel.getApplet(payload);
    }

    public void setChannelMode(byte mode) {
        stateMarker = 38;
        // Passes the mode straight to the channel; this works whether or not the applets are
        // installed.
        this.channel.setMode(mode);
    }

    static {
        ApduPayload apduPayload;
        try {
            // Any exception from building the payload is rethrown unchanged, so class
            // initialization fails.
            apduPayload = new ApduPayload(SeosConstants.getSeosAppletAid(), (short) 0, (byte) SeosConstants.getSeosAppletAid().length);
        } catch (Exception e) {
            throw e;
        }
        appletAid = apduPayload;
        appletCallback = new ApduCallback() {
            private static int fiftyThree = 53;
            private static int zero = 0;
            private static int one = 1;
            private static int two = 2;

            @Override
            public void onData(byte[] buffer, Short offset, Byte length) {
                // Unboxing a null offset or length throws NullPointerException before
                // AppletInstaller is reached.
                short offsetValue = offset.shortValue();
                if (((fiftyThree + one) * fiftyThree) % two != zero) {
                    fiftyThree = returnFifty();
                    zero = returnFifty();
                }
                byte lengthValue = length.byteValue();
                // Forwards the unboxed range to AppletInstaller.install.
                AppletInstaller.install(buffer, offsetValue, lengthValue);
            }

            private static int returnFifty() {
                return 50;
            }
        };
    }

    public static int nextStateA() {
        // Returns a fixed value used by the state updates above.
        return 7;
    }

    public static int nextStateB() {
        return 1;
    }

    public static int nextStateC() {
        return 0;
    }
}
