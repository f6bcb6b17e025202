package app.codec;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;

public class SeosAppletManager {
    private static final ApduPayload appletAid;
    private static final ApduCallback appletCallback;
    private final SecureChannel channel;
    private final AesCtsCipher context;
    private boolean initialized;
    private static final ApduPayload fileSystemAid = new ApduPayload(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length);
    private static final ApduCallback fileSystemCallback = new ApduCallback() {
        @Override
        public void onData(byte[] buffer, Short offset, Byte length) {
            SecureChannel2.decodeAndInit(buffer, offset, length);
        }
    };
    public static int stateMarker = 8;
    public static int stateCheck = 0;
    public static int stateStep = 1;
    public static int stateModulus = 2;

    public SeosAppletManager(AesCtsCipher context) {
        this(new DefaultSecureChannel(), context);
    }

    public SeosAppletManager(SecureChannel channel, AesCtsCipher context) {
        this.channel = channel;
        this.context = context;
    }

    public void sendFileSystemData(KeyBlob data, DataBlock parameter) {
        this.channel.installApplet(fileSystemAid, fileSystemCallback, data.getSuffix(), (short) 0, (byte) data.getSuffix().length);
        ((SecureChannel2) this.channel.getApplet(this.channel.lookupAid(SeosConstants.getSeosFileSystemAppletAid(), (short) 0, (byte) SeosConstants.getSeosFileSystemAppletAid().length))).initialize(parameter, this.context);
        if (((stateMarker + stateStep) * stateMarker) % stateModulus != stateCheck) {
            stateMarker = nextStateA();
            stateCheck = nextStateA();
        }
        byte[] pid = data.getBytes(parameter.hasChunks());
        this.channel.installApplet(appletAid, appletCallback, pid, (short) 0, (byte) pid.length);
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
        ApduResult result = new ApduResult(response.getData());
        if (((stateMarker + stateStep) * stateMarker) % stateModulus != nextStateC()) {
            stateMarker = nextStateA();
            stateCheck = 76;
        }
        return result;
    }

    public void closeChannel() {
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
        byte[] pid = command.toBytes();
        RawApduCommand rawCommand = new RawApduCommand(pid);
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
        selectApplet();
        try {
            transmit(SeosApduFactory.clearFileSystemCommand());
            transmit(SeosApduFactory.initializeFileSystemCommand(KeyBlob.getTertiary().copyData()));
        } finally {
            this.channel.closeChannel();
        }
    }

    public void disconnect() throws IOException {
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
        return (PageStore) this.channel.getApplet(payload);
    }

    public void setChannelMode(byte mode) {
        stateMarker = 38;
        this.channel.setMode(mode);
    }

    static {
        ApduPayload apduPayload;
        try {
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
                short offset2 = offset.shortValue();
                if (((fiftyThree + one) * fiftyThree) % two != zero) {
                    fiftyThree = returnFifty();
                    zero = returnFifty();
                }
                byte length2 = length.byteValue();
                AppletInstaller.install(buffer, offset2, length2);
            }

            private static int returnFifty() {
                return 50;
            }
        };
    }

    public static int nextStateA() {
        return 7;
    }

    public static int nextStateB() {
        return 1;
    }

    public static int nextStateC() {
        return 0;
    }
}
