package com.assaabloy.mobilekeys.api.ble;

import app.codec.MobileKeyScanService;

/** The library's BLE scan service. */
public class BleScanService extends MobileKeyScanService {
}
