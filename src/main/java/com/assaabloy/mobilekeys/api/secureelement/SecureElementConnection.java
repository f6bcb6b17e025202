/*
 * Contract for a secure element connection. It covers opening and closing the connection,
 * selecting by AID, sending command APDUs, uninstalling, removing the vault, and registering
 * listeners for changes to the content.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/** A connection to a secure element hosting the applet. */
public interface SecureElementConnection {
    enum UninstallResult { OK, FAILED }

    void open();

    void close();

    boolean isConnectionOpen();

    ApduResult select(byte[] aid, boolean keepChannelOpen) throws IOException;

    ApduResult select(byte[] aid) throws IOException;

    String getName();

    /**
     * Takes the parameters that hold how long the caller waits, and reports only OK or FAILED.
     */
    UninstallResult uninstall(AsynchronousUninstallParameters parameters);

    boolean removeVault();

    ApduResult send(ApduCommand apduCommand) throws IOException;

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean requiresSelectAid();
}
