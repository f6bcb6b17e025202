package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/** A reader's session: each of the reader's commands is answered through the applet. */
public interface ReaderSession extends SessionBase {
    ApduResult process(ApduCommand command);
}
