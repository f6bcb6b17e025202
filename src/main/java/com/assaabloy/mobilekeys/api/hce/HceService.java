package com.assaabloy.mobilekeys.api.hce;

import app.codec.ReaderHceService;

/** The card-emulation service that the host application declares in its manifest. */
public class HceService extends ReaderHceService {
}
