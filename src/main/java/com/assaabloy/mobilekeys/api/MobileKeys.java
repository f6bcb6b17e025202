package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/** The keys of this device and what is done with them. */
public interface MobileKeys {
    /** The parameters of the administrative session that lists the keys. */
    SessionParameters ADMIN_SESSION_PARAMS = SessionParameters.admin();

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;

    ReaderSession openReaderSession() throws MobileKeysException;

    void scheduleReadback();
}
