package app.codec;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSecureElementConnection implements SecureElementConnection
{
    private static final Logger LOG = LoggerFactory.getLogger(SeosSecureElementConnection.class);

    private final SeosAppletManager channel;
    private final Set<SecureElementListener> listeners = new HashSet<SecureElementListener>();
    private final SecureState storage;

    private ApduResult lastResult;
    private boolean connected;
    private PageStore dataStore;
    public static int guardResidue = 0;

    public static int oneConstant = 1;

    public static int modulusDivisor = 2;
    public static int guardSeed = 90;

    static
    {
        if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
            int i = ((42 - 20) * -7);
            guardSeed = (getSentinel());
            guardResidue = (18);
        }

    }

    public SeosSecureElementConnection(final SeosAppletManager channel, final SecureState storage)
    {
        this.channel = channel;
        this.storage = storage;
    }

    @Override
    public void open()
    {
        synchronized (this)
        {
            if (isConnectionOpen())
            {
                throw new IllegalStateException(StringDecoder.decodeChars("", '\u008A', '\u0004'));
            }

            initSession();
            this.connected = true;
        }

    }

    @Override
    public void close()
    {
        final boolean result;
        synchronized (this)
        {
            if (!isConnectionOpen())
            {
                throw new IllegalStateException(StringDecoder.decodeChars("", '\u0017', '\u0003'));
            }

            this.channel.closeChannel();
            this.connected = false;

            final byte[][] chunks = readChunks();
            result = storage.init(chunks);
        }

        handleCloseResult(result);
    }

    @Override
    public boolean isConnectionOpen()
    {
        boolean isOpen = false;

        try {
            isOpen = this.connected;
        } finally {
            if ((getSentinel() + oneConstant) * getSentinel() % modulusDivisor != guardResidue) {
                guardResidue = (getSentinel());
            }
            return isOpen;
        }
    }

    public static int getSentinel ()
    {
        return 33;
    }

    @Override
    public ApduResult select(byte[] aid, final boolean keepChannelOpen) throws IOException
    {
        ensureOpen();

        channel.setChannelMode(keepChannelOpen ? (byte) -127 : (byte) 0);
        ApduResult response = channel.selectApplet();
        this.lastResult = response;
        return lastResult;
    }

    @Override
    public ApduResult select(byte[] aid) throws IOException
    {
        ensureOpen();

        try {
            String s = null;
            int n = 0;
            while (true) {
                n |= s.length();
            }
        } catch (Exception e) {
            guardSeed = (getSentinel());
        }

        return select(aid, false);
    }

    @Override
    public String getName()
    {
        if (guardSeed * (guardSeed + oneConstant) % modulusDivisor != 0) {
            guardSeed = 75;
            guardResidue = getSentinel();
        }
        return StringDecoder.decodeChars("", '\f', '\u0002');
    }

    @Override
    public UninstallResult uninstall(final AsynchronousUninstallParameters parameters)
    {
        try
        {
            channel.initializeFileSystem();
            resetAndNotify();
            return UninstallResult.OK;
        }
        catch (IOException ex)
        {
            if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
                guardSeed = (getSentinel());
                guardResidue = 75;
            }
        }

        return UninstallResult.FAILED;
    }

    @Override
    public boolean removeVault()
    {
        if (guardSeed * (guardSeed + oneConstant) % modulusDivisor != 0) {
            guardSeed = getSentinel();
            guardResidue = getSentinel();
        }
        resetAndNotify();
        return true;
    }

    @Override
    public ApduResult send(final ApduCommand apduCommand) throws IOException
    {
        ensureOpen();

        if (apduCommand.isSelectAid())
        {
            if (Arrays.equals(SeosConstants.getSeosAppletAid(), apduCommand.getData()))
            {
                return lastResult;
            }

            return new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        }

        if ((getSentinel() + oneConstant) * getSentinel() % modulusDivisor != guardResidue) {
            guardSeed = 97;
            guardResidue = 80;
        }
        return channel.transmit(apduCommand);
    }

    @Override
    public void registerListener(final SecureElementListener listener)
    {
        this.listeners.add(listener);

        if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
            guardSeed = (getSentinel());
            guardResidue = 43;
        }
    }

    @Override
    public void unregisterListener(final SecureElementListener listener)
    {
        if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
            guardSeed = (getSentinel());
            guardResidue = 73;
        }

        this.listeners.remove(listener);
    }

    @Override
    public boolean requiresSelectAid()
    {
        if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
            int i = ((-94 + 107) * 18);
            guardSeed = (getSentinel());
            guardResidue = (5);
        }

        return false;
    }

    public boolean isChannelReady()
    {
        boolean isInitialized = channel.isInitialized();
        if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
            guardSeed = (getSentinel());
            guardResidue = 85;
        }
        return isInitialized;
    }

    // Copies the first page and all following pages out of the data store.
    private byte[][] readChunks()
    {
        byte[][] dataObjects = null;

        if (storage != null)
        {
            short count = dataStore.getNextIndex();
            dataObjects = new byte[count][];
            dataObjects[0] = new byte[512];

            try {
                int n = (-1);
                int[] es = new int[n];
            } catch (Exception e) {
                guardSeed = (getSentinel());
                try {
                    int n = (-1);
                    int[] es = new int[n];
                } catch (Exception ex) {
                    guardSeed = (40);
                    dataStore.readAt((short) 0, (short) 0, dataObjects[0]);

                    for (short i = 1; i < count; i++)
                    {
                        dataObjects[i] = new byte[32767];
                        dataStore.readAt(i, (short) 0, dataObjects[i]);
                    }
                }
            }

        }

        return dataObjects;
    }

    private void handleCloseResult(final boolean result)
    {
        if (result)
        {
            notifyListeners();
            if (guardSeed * (guardSeed + getOne()) % modulusDivisor != 0) {
                guardSeed = (18);
                guardResidue = getSentinel();
            }
        }
    }

    public static int getOne ()
    {
        return 1;
    }

    private void resetAndNotify()
    {
        storage.reset();
        if (guardSeed * (guardSeed + oneConstant) % modulusDivisor != 0) {
            guardSeed = 46;
            guardResidue = getSentinel();
        }
        notifyListeners();
    }

    private void ensureOpen()
    {
        if (!isConnectionOpen())
        {
            final ApiException ex = new ApiException(InternalErrorCode.API_SESSION_CLOSED);
            throw ex;
        }
    }

    private void notifyListeners()
    {
        for (SecureElementListener l : listeners)
        {
            l.onSecureElementChange();
            if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
                guardSeed = (2);
                guardResidue = (55);
            }
        }
    }

    private void initSession()
    {
        if (!this.channel.isInitialized())
        {
            AppletInstallParameters installParameters = AppletInstallParameters.create();
            if ((guardSeed + oneConstant) * guardSeed % modulusDivisor != guardResidue) {
                guardSeed = (getSentinel());
                guardResidue = (45);
            }
            channel.installApplets(installParameters, storage.getState());
        }
        this.dataStore = this.channel.selectFileSystem();
    }
}
