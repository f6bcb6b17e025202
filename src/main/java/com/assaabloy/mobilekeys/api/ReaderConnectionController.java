/*
 * Carries the reader settings that the host passes to MobileKeysApi.initialize: the NFC
 * parameters, the BLE scan configuration and the network reader controller. The three fields are
 * set once in the constructor and only read afterwards. The constructor checks none of them for
 * null, so each getter returns exactly what was given, null included.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkReaderController;

/** What the reader services read: the NFC parameters, the BLE scan configuration and the network reader controller. */
public class ReaderConnectionController {
    private final NfcParameters nfcParameters;
    private final ScanConfiguration scanConfiguration;
    private final NetworkReaderController networkReaderController;

    public ReaderConnectionController(NfcParameters nfcParameters, ScanConfiguration scanConfiguration,
                                      NetworkReaderController networkReaderController) {
        this.nfcParameters = nfcParameters;
        this.scanConfiguration = scanConfiguration;
        this.networkReaderController = networkReaderController;
    }

    public NfcParameters getNfcParameters() {
        return nfcParameters;
    }

    public ScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public NetworkReaderController getNetworkReaderController() {
        return networkReaderController;
    }
}
